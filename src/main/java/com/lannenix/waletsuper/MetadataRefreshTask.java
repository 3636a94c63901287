package com.lannenix.waletsuper;

import android.os.AsyncTask;
import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its statistics page (/7.html) in the background.
 */
public final class MetadataRefreshTask extends AsyncTask<String, Void, IcecastMetadata>
implements TrackInfoTask {

    /** The page could not be fetched: no connection, an I/O error or an HTTP status other than 200. */
    static final int ERROR_FETCH = -1;

    /** The page holds no statistics line. */
    static final int ERROR_PARSE = -3;

    private static final int TIMEOUT = 10000;

    // Shoutcast servers answer 7.html only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private StreamListener listener;

    private String url;

    private int error;

    public MetadataRefreshTask(StreamListener listener) {
        this.listener = listener;
    }

    @Override
    protected final IcecastMetadata doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            error = ERROR_FETCH;
            return IcecastMetadata.empty();
        }
        IcecastMetadata metadata = parse(page);
        if (metadata == null) {
            error = ERROR_PARSE;
            return IcecastMetadata.empty();
        }
        return metadata;
    }

    /**
     * GETs 7.html from the stream's scheme, host and port.
     */
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + stats);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * from the page's text; the song title may itself hold commas. Null when the line is not there.
     */
    private static IcecastMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new IcecastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * A failure is reported with its code first, so the stream's address is remembered, and then
     * empty metadata is delivered, so the track's title is shown alone.
     */
    @Override
    protected final void onPostExecute(IcecastMetadata result) {
        // A cancelled task delivers nothing.
        if (!isCancelled() && listener != null) {
            if (error != 0) {
                listener.onError(url, error);
            }
            listener.onResolved(result);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
