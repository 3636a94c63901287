/*
 * Exercises the Track info choice of a screen's long-press menu under Robolectric and reads the
 * dialog that follows. Tags reach the screen through ShadowMediaMetadataRetriever: bundled assets
 * are keyed by their offset in the package, and remote files by their URI. Live-stream status
 * pages come from a local HttpServer. showInfo calls chooseTrackInfo, waits for the progress
 * dialog to be replaced, then reads views through text(). The server handler and the tests share
 * requests, hold, release and server; stopServer releases any waiting handler and stops the
 * server.
 */
package com.lannenix.waletsuper;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's Track info for bundled, remote and live tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final Host host = new Host();
    /**
     * Counts every request that reaches the handler, whatever its path, so a test can prove the
     * status page was fetched only once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A held handler waits here; it is counted down both by the cancel test and in stopServer, so
     * a handler thread never sits out its full 15 seconds after a test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile boolean hold;

    @After
    public void stopServer()
    {
        // Releases a handler that may still be waiting, so its thread can return before the server
        // stops.
        release.countDown();
        // Stays null in tests that never call serveStatus.
        if(server != null)
            server.stop(0);
    }

    @Test
    public void bundledAssetOf160727ShowsItsTags() throws Exception
    {
        Audio160727 audio = host.launch(Audio160727.class);
        tagAsset(audio, "Audio160727/noon_chime.ogg");
        Dialog info = showInfo(audio, 1);
        assertEquals("Noon Chime", text(info, R.id.title_text));
        assertEquals("Bell Artist", text(info, R.id.artist_text));
        assertEquals("Day Tones", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        // Null means the view is hidden, so a bundled track shows no stream statistics.
        assertNull(text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.description_text));
    }

    @Test
    public void bundledAssetOf160728ShowsItsTags() throws Exception
    {
        Audio160728 audio = host.launch(Audio160728.class);
        tagAsset(audio, "Audio160728/first_signal.ogg");
        Dialog info = showInfo(audio, 0);
        assertEquals("First Signal", text(info, R.id.title_text));
        assertEquals("Bell Artist", text(info, R.id.artist_text));
        assertEquals("Day Tones", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        // No description tag is registered, so this text comes from the screen's own track data,
        // not from the decoder.
        assertEquals("The first of three bundled signals.", text(info, R.id.description_text));
    }

    @Test
    public void bundledAssetOf160735ShowsItsTags() throws Exception
    {
        Audio160735 audio = host.launch(Audio160735.class);
        tagAsset(audio, "Audio160735/mid_drone.ogg");
        Dialog info = showInfo(audio, 1);
        assertEquals("Mid Drone", text(info, R.id.title_text));
        assertEquals("Bell Artist", text(info, R.id.artist_text));
        assertEquals("A steady middle tone.", text(info, R.id.description_text));
    }

    @Test
    public void remoteFileTagsAreReadFromItsUri() throws Exception
    {
        // Row 3 of this screen is expected to point at this URI; no title tag is registered, so
        // the title must come from the track titles.
        String uri = "http://example.com/audio/remote.mp3";
        // No artist tag: the album artist stands in.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUMARTIST, "Remote Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Far Away");
        Audio160728 audio = host.launch(Audio160728.class);
        Dialog info = showInfo(audio, 3);
        assertEquals("Remote Signal", text(info, R.id.title_text));
        assertEquals("Remote Band", text(info, R.id.artist_text));
        assertEquals("Far Away", text(info, R.id.album_text));
        // No year tag was added for the URI, so the year view stays hidden.
        assertNull(text(info, R.id.year_text));
        assertEquals("A file downloaded from the web.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsSongTitleAndServerStatus() throws Exception
    {
        Audio160728 audio = host.launch(Audio160728.class);
        // The server answers 200 with this page, and the page's comma-separated fields become the
        // statistics checked below.
        serveStatus(audio, 200, "<html><body>7,1,9,100,4,128,Night Song, Part 2</body></html>");
        Dialog info = showInfo(audio, 4);
        String nl = System.getProperty("line.separator");
        // The track title and the song title are joined by a blank line using the platform
        // separator. The song title keeps its own comma, so everything after the sixth comma
        // belongs to it.
        assertEquals("Live Signal" + nl + nl + "Night Song, Part 2", text(info, R.id.title_text));
        // As traced: fields one and five (7, 4) give current listeners, field three (9) peak,
        // field four (100) maximum, and field six (128) bitrate.
        assertEquals(audio.getString(R.string.metadata_status_online) + nl
                + audio.getString(R.string.metadata_current_listeners, 7, 4) + nl
                + audio.getString(R.string.metadata_peak_listeners, 9) + nl
                + audio.getString(R.string.metadata_max_listeners, 100) + nl
                + audio.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // No tags are registered for the live URL, so the artist view is hidden.
        assertNull(text(info, R.id.artist_text));
        assertEquals("A live internet stream.", text(info, R.id.description_text));
    }

    @Test
    public void failedStatusPageShowsTitleAloneAndIsNotAskedAgain() throws Exception
    {
        Audio160728 audio = host.launch(Audio160728.class);
        // An empty body makes status() send a length of -1, which means no response body.
        serveStatus(audio, 404, "");
        Dialog info = showInfo(audio, 4);
        // The first opening of Track info made exactly one request.
        assertEquals(1, requests.get());
        assertEquals("Live Signal", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        ((AlertDialog)info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The OK button closes the info dialog so the second showInfo starts again from the list.
        host.settle();
        info = showInfo(audio, 4);
        assertEquals("Live Signal", text(info, R.id.title_text));
        // The count is still 1, so the failed fetch was remembered and the page was not requested
        // again.
        assertEquals(1, requests.get());
    }

    @Test
    public void statusPageWithoutStatisticsShowsTitleAlone() throws Exception
    {
        Audio160728 audio = host.launch(Audio160728.class);
        // A body with no comma-separated statistics gives no status text.
        serveStatus(audio, 200, "<html><body>Server is busy</body></html>");
        Dialog info = showInfo(audio, 4);
        assertEquals("Live Signal", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        Audio160728 audio = host.launch(Audio160728.class);
        // Makes the handler block on release, keeping the fetch in flight while the progress
        // dialog is cancelled.
        hold = true;
        serveStatus(audio, 200, "1,1,1,1,1,64,Late Song");
        Dialog progress = chooseTrackInfo(audio, 4);
        // Waits until the request has reached the server, so the cancel lands mid-fetch.
        host.runUntil(() -> requests.get() == 1);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>)audio.fetchTask;
        progress.cancel();
        // Released after the cancel so the handler answers and the task can reach FINISHED.
        release.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest, so no info dialog opened after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void progressWithNoItemSaysUnableToGetTrackInfo()
    {
        Audio160728 audio = host.launch(Audio160728.class);
        // Shows dialog 3 directly, with no track chosen; the screen reports through a toast that
        // it cannot get track info.
        audio.showDialog(3);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** The decoder's part: the tags of a bundled file, keyed by where the asset lies in the package. */
    private static void tagAsset(Activity screen, String path) throws Exception
    {
        // The key ignores the descriptor and uses only the asset's start offset, so the screen's
        // own retriever opening the same asset gets the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the offset and length were needed to build the key, so the descriptor can be
        // closed.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Bell Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Day Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2016");
    }

    /** A stream server on this machine, put in place of the screen's live item (which names an unreachable host). */
    private void serveStatus(Audio160728 audio, int status, String page) throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try
            {
                if(hold)
                    release.await(15, TimeUnit.SECONDS);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Only /7.html gets the chosen status; any other path gets 500. The screen, given the
            // /live URL, must ask for /7.html on the same host and port.
            if(!exchange.getRequestURI().getPath().equals("/7.html"))
                status(exchange, 500, new byte[0]);
            else
                status(exchange, status, body);
        });
        server.start();
        Resources res = audio.getResources();
        String[] files = res.getStringArray(R.array.Audio160728_track_files);
        // Index 4 is the live row; its unreachable URL is replaced with this server's address.
        files[4] = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // Rebuilds the playlist with the same name and arrays, only the live file changed, so the
        // screen fetches from this server.
        audio.playlist = new PlaylistBuilder(audio).setName(audio.playlist.getName())
                .setTracks(files, res.getStringArray(R.array.Audio160728_track_titles),
                        res.getStringArray(R.array.Audio160728_track_descriptions),
                        res.getStringArray(R.array.Audio160728_track_types)).build();
    }

    private static void status(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        // An empty body is sent with length -1 (no body); otherwise the exact length is sent, so
        // the response is not chunked.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Long-presses the row and picks Track info; returns the progress dialog that shows. */
    private Dialog chooseTrackInfo(Activity screen, int position)
    {
        ListView list = screen.findViewById(android.R.id.list);
        // Selecting the row lays it out; the child index is the position minus the first visible
        // position.
        list.setSelection(position);
        host.settle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        host.settle();
        // The long-press opens the context menu as a list in an AlertDialog.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String label = screen.getString(R.string.audio_context_menu_track_info);
        for(int i = 0; i < items.getCount(); i++)
        {
            // Items are matched by their string label, and the click goes through the adapter's
            // own view for that row.
            if(label.equals(String.valueOf(items.getItemAtPosition(i))))
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getItemIdAtPosition(i));
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // Choosing Track info must first show a ProgressDialog while the info loads.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private Dialog showInfo(Activity screen, int position)
    {
        Dialog progress = chooseTrackInfo(screen, position);
        // The info dialog has appeared once a dialog other than the progress one is the latest.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        // The screen removes the progress dialog; Robolectric's removeDialog only forgets it.
        progress.dismiss();
        host.settle();
        // After the dismiss and settle, the latest dialog is the info dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a visible view of the info dialog, or null when it is hidden. */
    private static String text(Dialog info, int id)
    {
        TextView view = info.findViewById(id);
        // Hidden views give null, so assertNull checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
