/*
 * Robolectric tests of AudioCacheService, driven through the screens' context menus and the
 * service's start intents against a local HTTP server. setUp starts that server on a free port.
 * The server counts hits, answers 404 for paths beginning /missing and text/html for .html, and
 * sends two 4096-byte chunks; for /slow paths it holds back the second chunk until release is
 * counted down. setUp also registers a receiver that records each cache broadcast in heard as its
 * action suffix plus any filename. Tests step the host with runUntil or settle until cache state,
 * heard or the files on disk show the expected result.
 */
package com.lannenix.waletsuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Each response body is two of these chunks, so a complete download is 8192 bytes, which the
     * size asserts check.
     */
    private static final byte[] CHUNK = new byte[4096];
    /**
     * The receiver strips this prefix, so heard holds entries such as "DOWNLOADED" or "SAVED
     * x.dat".
     */
    private static final String ACTION = "com.lannenix.waletsuper.AudioCache.broadcast.";

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A one-count latch that holds /slow responses after their first chunk. A test or tearDown
     * counting it down lets them finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver on the main looper and read by the tests' conditions.
     */
    private final List<String> heard = new ArrayList<String>();
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // A length of 0 makes the response chunked, so the client never learns the size in
            // advance. The body is sent even with a 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(CHUNK);
                out.flush();
                if(path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(CHUNK);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for(String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(ACTION + event);
        // An IntentFilter matches only if the filter lists every category of the intent, so adding
        // the default category lets broadcasts that carry it still be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String file = intent.getStringExtra("com.lannenix.waletsuper.extra.FILENAME");
                // For example, "SAVED x.dat" when the filename extra is set, or plain "DOWNLOADED"
                // when it is not.
                heard.add(intent.getAction().substring(ACTION.length()) + (file != null ? " " + file : ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown()
    {
        // The latch is released before the server stops, so a /slow handler that is still waiting
        // is not left blocked for up to 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A playlist of remote tracks on the test's server, built by the app's own builder. */
    private Playlist remote(String... names)
    {
        String[] files = new String[names.length];
        String[] types = new String[names.length];
        for(int i = 0; i < names.length; i++)
        {
            files[i] = url(names[i]);
            types[i] = "REMOTE";
        }
        // Each file is a server URL and each type is "REMOTE"; the names fill both of the text
        // columns.
        return new PlaylistBuilder("test", "test").setTracks(files, names, names, types).build();
    }

    /** A context-menu item of a group for a row, as the screens' handlers read it. */
    private MenuItem item(int group, int row)
    {
        // The group picks the action and the item id is the row: item(12, 0) is group 12 on row 0.
        return new MenuBuilder(app).add(group, row, 0, "x");
    }

    private Audio160728 screenWith(Playlist playlist)
    {
        Audio160728 screen = host.launch(Audio160728.class);
        // The playlist is swapped after launch, so the context handlers resolve rows to the test
        // server's tracks.
        screen.playlist = playlist;
        return screen;
    }

    @Test
    public void downloadsFromContextMenuShortcutsWhenCachedAndReplacesOnRequest() throws IOException
    {
        Audio160728 screen = screenWith(remote("a.ogg"));
        AudioCacheService cache = screen.audioCacheService;
        String uri = url("a.ogg");
        // Group 12 on a row starts that row's download, and the handler reports the item as
        // handled.
        assertTrue(screen.onContextItemSelected(item(12, 0)));
        host.runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
        assertTrue(cache.isCached(uri));
        // The whole two-chunk body is on disk.
        assertEquals(2 * CHUNK.length, Files.size(new File(cache.getPath(uri)).toPath()));
        assertTrue(heard.contains("DOWNLOADED"));

        // A second DOWNLOAD without overwrite finds the file cached. It broadcasts
        // ALREADY_IN_CACHE and sets READY, and the server hit count stays at 1.
        app.startService(cacheIntent("DOWNLOAD").putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri));
        host.settle();
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheState.READY, cache.getStatus(uri));
        assertEquals(1, hits.get());

        // The file is cut to 1 byte, so the full size afterwards shows that the overwrite really
        // downloaded again.
        Files.write(new File(cache.getPath(uri)).toPath(), new byte[1]);
        app.startService(cacheIntent("DOWNLOAD").putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri)
                .putExtra("com.lannenix.waletsuper.extra.OVERWRITE", true));
        host.runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
        assertEquals(2 * CHUNK.length, Files.size(new File(cache.getPath(uri)).toPath()));
    }

    @Test
    public void downloadIsRefusedWithoutNetwork()
    {
        Audio160728 screen = screenWith(remote("a.ogg"));
        // With no active network, the service has to refuse before it makes any request.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // download() returns false at once.
        assertFalse(screen.audioCacheService.download(url("a.ogg"), false, false));
        // The group 11 path must not reach the server either: the status stays NONE and hits stays
        // 0.
        screen.onContextItemSelected(item(11, 0));
        host.settle();
        assertEquals(CacheState.NONE, screen.audioCacheService.getStatus(url("a.ogg")));
        assertEquals(0, hits.get());
    }

    @Test
    public void cancelsRunningDownload()
    {
        Audio160728 screen = screenWith(remote("slow.ogg"));
        AudioCacheService cache = screen.audioCacheService;
        String uri = url("slow.ogg");
        screen.onContextItemSelected(item(12, 0));
        // The held second chunk keeps the download in DOWNLOADING, so the cancel arrives
        // mid-transfer.
        host.runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
        screen.onContextItemSelected(item(13, 0));
        // Waits until Host has delivered the cancel intent before releasing the server, so the
        // cancel is in place when the transfer resumes.
        host.runUntil(() -> shadowOf((android.app.Application)app).peekNextStartedService() == null);
        release.countDown();
        host.runUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        // A cancelled download leaves neither the final file nor its .part file behind.
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteIntentRemovesCachedFile()
    {
        Audio160728 screen = screenWith(remote("a.ogg"));
        AudioCacheService cache = screen.audioCacheService;
        String uri = url("a.ogg");
        screen.onContextItemSelected(item(12, 0));
        host.runUntil(() -> cache.isCached(uri));
        app.startService(cacheIntent("DELETE").putExtra("com.lannenix.waletsuper.extra.FROM_URI", uri));
        host.runUntil(() -> heard.contains("DELETED"));
        assertFalse(new File(cache.getPath(uri)).exists() || cache.isCached(uri));
        // After a delete the status goes back to READY rather than NONE.
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void savesAndLoadsCacheFile()
    {
        AudioCacheService cache = host.launch(Audio160728.class).audioCacheService;
        // State for key "u" is set directly, then SAVE_CACHE writes it to x.dat in the app's files
        // directory.
        cache.setPath("u", "/p");
        cache.setAvailable("u", true);
        cache.setStatus("u", CacheState.DOWNLOADED);
        app.startService(cacheIntent("SAVE_CACHE").putExtra("com.lannenix.waletsuper.extra.FILENAME", "x.dat"));
        host.runUntil(() -> heard.contains("SAVED x.dat"));
        assertTrue(new File(app.getFilesDir(), "x.dat").exists());
        // The state is changed after the save, so the asserts after LOAD_CACHE prove that the
        // values came from the file.
        cache.setStatus("u", CacheState.ERROR);
        cache.setAvailable("u", false);
        app.startService(cacheIntent("LOAD_CACHE").putExtra("com.lannenix.waletsuper.extra.FILENAME", "x.dat"));
        host.runUntil(() -> heard.contains("LOADED x.dat"));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus("u"));
        assertTrue(cache.isCached("u"));
        assertEquals("/p", cache.getPath("u"));
    }

    @Test
    public void eachScreenLoadsItsCacheFileAfterSavingTheLoadedOne()
    {
        AudioCacheService cache = host.launch(Audio160728.class).audioCacheService;
        // Launching a screen loads a cache file named after its class.
        assertTrue(heard.contains("LOADED Audio160728_cache.dat"));
        cache.setAvailable("u", true);
        host.launch(Audio160727.class);
        // Exactly one broadcast lies between the two loads, and the first screen's file is saved.
        // The state of Audio160728 is therefore saved before that of Audio160727 is loaded.
        assertEquals(heard.indexOf("LOADED Audio160728_cache.dat") + 2, heard.indexOf("LOADED Audio160727_cache.dat"));
        assertTrue(heard.contains("SAVED Audio160728_cache.dat"));
        // The availability of "u" was set after the first load and is not in Audio160727's file.
        assertFalse(cache.isCached("u"));
        host.launch(Audio160735.class);
        assertTrue(heard.contains("LOADED Audio160735_cache.dat"));
        host.launch(Audio160728.class);
        // Returning to Audio160728 reloads its saved file, which held "u" as available.
        assertTrue(cache.isCached("u"));
    }

    @Test
    public void cachePassBringsStatesInLineAndRedrawsList()
    {
        // The activity is built here rather than through Host.open, so the test keeps the
        // controller and can run the screen's lifecycle again.
        ActivityController<Audio160728> controller = Robolectric.buildActivity(Audio160728.class).setup();
        host.settle();
        Audio160728 screen = controller.get();
        AudioCacheService cache = screen.audioCacheService;
        String gone = screen.playlist.getTrackKey(0);
        String played = screen.playlist.getTrackKey(1);
        // An array, so that the anonymous observer can count into it.
        int[] redraws = {0};
        screen.getListAdapter().registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                redraws[0]++;
            }
        });
        // The first cycle measures how many redraws a pass makes when nothing needs changing.
        controller.pause().stop().restart().resume();
        host.settle();
        int others = redraws[0];
        // The track is marked available with no file behind it, and the other is marked PLAYING
        // while nothing plays.
        cache.setAvailable(gone, true);
        cache.setStatus(played, CacheState.PLAYING);
        controller.pause().stop().restart().resume();
        host.settle();
        // The second pass makes exactly one redraw more than a quiet pass. For example, others = 2
        // gives a total of 5, of which the second pass made 3.
        assertEquals(2 * others + 1, redraws[0]);
        // The pass drops availability for the missing file and turns the stale PLAYING state into
        // STOPPED.
        assertFalse(cache.isCached(gone));
        assertEquals(CacheState.STOPPED, cache.getStatus(played));
    }

    @Test
    public void playbackGroupsActOnTheirRow()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        AudioService player = screen.audioService;
        // Group 14 plays its row and makes that row current; group 16 pauses, 18 rewinds and 17
        // stops.
        screen.onContextItemSelected(item(14, 1));
        host.runUntil(player::isPlaying);
        assertTrue(screen.playlist.isCurrentIndex(1));
        screen.onContextItemSelected(item(16, 1));
        host.runUntil(player::isPaused);
        screen.audioCacheService.setProgress(screen.playlist.getTrackKey(1), 900);
        // The rewind sets the player position to 0 and also clears the progress stored for the
        // row, which was 900.
        screen.onContextItemSelected(item(18, 1));
        host.runUntil(() -> player.getPosition() == 0);
        assertEquals(0, screen.audioCacheService.getItem(screen.playlist.getTrackKey(1)).progress);
        screen.onContextItemSelected(item(17, 1));
        host.runUntil(player::isStopped);
    }

    @Test
    public void twinScreensDownloadAndDelete()
    {
        // Audio160727 exposes its cache as cacheService. On it group 11 downloads, and group 19
        // deletes on both screens.
        Audio160727 first = host.launch(Audio160727.class);
        first.playlist = remote("a.ogg");
        first.onContextItemSelected(item(11, 0));
        host.runUntil(() -> first.cacheService.isCached(url("a.ogg")));
        first.onContextItemSelected(item(19, 0));
        host.runUntil(() -> !first.cacheService.isCached(url("a.ogg")));
        Audio160735 twin = host.launch(Audio160735.class);
        twin.playlist = remote("b.ogg");
        twin.onContextItemSelected(item(12, 0));
        host.runUntil(() -> twin.audioCacheService.isCached(url("b.ogg")));
        twin.onContextItemSelected(item(19, 0));
        host.runUntil(() -> !twin.audioCacheService.isCached(url("b.ogg")));
        // A delete from the context menu also removes the file from disk.
        assertFalse(new File(twin.audioCacheService.getPath(url("b.ogg"))).exists());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError()
    {
        // page.html is served as text/html and missing.ogg answers 404, so both downloads have to
        // fail.
        Audio160728 screen = screenWith(remote("page.html", "missing.ogg"));
        AudioCacheService cache = screen.audioCacheService;
        screen.onContextItemSelected(item(12, 0));
        screen.onContextItemSelected(item(12, 1));
        host.runUntil(() -> cache.getStatus(url("missing.ogg")) == CacheState.ERROR);
        assertEquals(CacheState.ERROR, cache.getStatus(url("page.html")));
        assertFalse(cache.isCached(url("page.html")) || new File(cache.getPath(url("missing.ogg"))).exists());
        // Exactly two ERROR broadcasts, one for each failed track.
        assertEquals(2, Collections.frequency(heard, "ERROR"));
    }

    private Intent cacheIntent(String action)
    {
        // An explicit intent with an action. Host delivers intents that carry an action to
        // onStartCommand and skips plain bind intents.
        return new Intent("com.lannenix.waletsuper.AudioCache.action." + action, null, app, AudioCacheService.class);
    }
}
