package com.lannenix.waletsuper;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An {@link IntentService} that downloads FROM_URI over HTTP into the file TO_PATH, one download
 * at a time. The data goes to TO_PATH + ".part" first and is renamed when complete, so a file at
 * TO_PATH is always whole. An existing TO_PATH is kept unless OVERWRITE is set.
 * <p>
 * Broadcasts events, each with FROM_URI, TO_PATH and AUTOPLAY, over:
 *      com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADING
 *      com.lannenix.waletsuper.FileDownloader.broadcast.DOWNLOADED
 *      com.lannenix.waletsuper.FileDownloader.broadcast.CANCELLED
 *      com.lannenix.waletsuper.FileDownloader.broadcast.ERROR (with ERROR_MESSAGE)
 */
public class FileDownloader extends IntentService {

    /** URI of the running download, and whether a CANCEL for it has arrived. */
    private volatile String currentUri = null;
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
     * at a time on the worker thread. It stops the running download of its FROM_URI; the intent
     * is still queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.lannenix.waletsuper.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
            if(uri != null && uri.equals(currentUri))
                cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || "com.lannenix.waletsuper.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String from = intent.getStringExtra("com.lannenix.waletsuper.extra.FROM_URI");
        String to = intent.getStringExtra("com.lannenix.waletsuper.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.lannenix.waletsuper.extra.AUTOPLAY", false);
        if(from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast("ERROR", from, to, autoplay, "Nothing to download");
            return;
        }
        File target = new File(to);
        if(target.exists() && !intent.getBooleanExtra("com.lannenix.waletsuper.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", from, to, autoplay, null);
            return;
        }
        cancelled = false;
        currentUri = from;
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.lannenix.waletsuper.extra.ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", from, to, autoplay, "HTTP " + code + " for " + from);
                return;
            }
            // The MIME type without parameters such as "; charset=utf-8".
            String type = connection.getContentType();
            if(type != null)
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.lannenix.waletsuper.extra.UNACCEPTABLE_MIME_TYPES");
            if(type != null && refused != null && refused.contains(type)) {
                broadcast("ERROR", from, to, autoplay, "Unacceptable content type " + type + " for " + from);
                return;
            }
            File folder = target.getParentFile();
            if(folder != null)
                folder.mkdirs();
            broadcast("DOWNLOADING", from, to, autoplay, null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while(!cancelled && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            finally {
                out.close();
                in.close();
            }
            if(cancelled) {
                part.delete();
                broadcast("CANCELLED", from, to, autoplay, null);
            }
            else if((target.delete() || !target.exists()) && part.renameTo(target))
                broadcast("DOWNLOADED", from, to, autoplay, null);
            else {
                part.delete();
                broadcast("ERROR", from, to, autoplay, "Could not write " + to);
            }
        }
        catch(IOException e) {
            part.delete();
            broadcast("ERROR", from, to, autoplay, e.toString());
        }
        finally {
            if(connection != null)
                connection.disconnect();
            currentUri = null;
        }
    }

    private void broadcast(String event, String from, String to, boolean autoplay, String message) {
        Intent intent = new Intent("com.lannenix.waletsuper.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", from);
        intent.putExtra("com.lannenix.waletsuper.extra.TO_PATH", to);
        intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY", autoplay);
        if(message != null)
            intent.putExtra("com.lannenix.waletsuper.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
