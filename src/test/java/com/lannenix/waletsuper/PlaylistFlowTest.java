/*
 * Drives the three playlist screens through Robolectric and checks what their lists show, what
 * file each leaves in the app's files directory, and how Audio160728's playlist manager service
 * reacts to saved files, refreshes, stops, restarts and cancellation. Each test launches or opens
 * a screen through its Host, lets the Host settle queued work, then reads the rows back through
 * the list adapter with rows(). Status checks go through the manager's readStatus and its shared
 * preferences. The manager's own intents are picked out of the started services with
 * nextManagerIntent().
 */
package com.lannenix.waletsuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Each screen opens and lists its playlist through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFlowTest
{
    /**
     * Prefix of the manager's action and broadcast names; tests append "action.EXPAND",
     * "action.LOAD", "action.CANCEL" or "broadcast.ERROR" to it.
     */
    private static final String MANAGER = "com.lannenix.waletsuper.Audio160728.PlaylistManager.";
    /**
     * Name of Audio160728's saved playlist in the files directory, written by save() and read back
     * by the storage checks.
     */
    private static final String FILE = "Audio160728_playlist.json";
    /**
     * The five rows Audio160728 shows after expanding its bundled arrays, in rows() format: the
     * second and third have no shown description, so they are bare titles.
     */
    private static final List<String> SIGNALS = Arrays.asList("First Signal / The first of three bundled signals.",
            "Second Signal", "Third Signal", "Remote Signal / A file downloaded from the web.",
            "Live Signal / A live internet stream.");

    /**
     * JUnit makes a new test instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void audio160727ListsItsTracksAndMarksTheCurrentOne()
    {
        Audio160727 screen = host.launch(Audio160727.class);
        assertEquals(Arrays.asList("Morning Bell / A bright tone to start the day.", "Noon Chime",
                "Evening Hum / A low tone for the evening."), rows(screen));
        assertTrue(new File(app.getFilesDir(), "Audio160727_playlist.json").exists());
        ListView list = screen.getListView();
        // Clicking position 1 should make the second row the current track; runUntil waits for its
        // bold title rather than asserting at once, and the first row must then not be bold.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.runUntil(() -> bold(list.getChildAt(1)));
        assertFalse(bold(list.getChildAt(0)));
    }

    @Test
    public void audio160728ListsItsTracks()
    {
        assertEquals(SIGNALS, rows(host.launch(Audio160728.class)));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void audio160735ListsItsTracks()
    {
        assertEquals(Arrays.asList("Low Drone", "Mid Drone / A steady middle tone.", "High Drone / A steady high tone."),
                rows(host.launch(Audio160735.class)));
        assertTrue(new File(app.getFilesDir(), "Audio160735_playlist.json").exists());
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedNotExpanded() throws Exception
    {
        // A file saved just now is younger than a day, so the screen shows its one saved track
        // instead of the five from the arrays.
        save("Saved Signal");
        assertEquals(Arrays.asList("Saved Signal"), rows(host.launch(Audio160728.class)));
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAndSavedAgain() throws Exception
    {
        File file = save("Saved Signal");
        // Two days back (2 × 86 400 000 ms) puts the file past the one-day limit, so the screen
        // expands the arrays and writes the file again; the last check sees it modified within the
        // last day.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(SIGNALS, rows(host.launch(Audio160728.class)));
        assertTrue(System.currentTimeMillis() - file.lastModified() < 86400000L);
    }

    @Test
    public void anUnreadableSavedPlaylistIsExpanded() throws Exception
    {
        // Bytes that don't parse as a playlist must not stop the screen; it falls back to the
        // arrays' five rows.
        try(FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE)))
        {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(SIGNALS, rows(host.launch(Audio160728.class)));
    }

    @Test
    @Config(qualifiers = "w360dp")
    public void refreshExpandsAgainBehindTheSpinner()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        // Refresh must start the manager with EXPAND; peek leaves that intent queued for the Host.
        // After the main looper idles, a shown spinner is expected, and it must be gone once the
        // Host settles, with status SAVED and the rows unchanged.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(MANAGER + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinning(screen.getWindow().getDecorView()));
        host.settle();
        assertFalse(spinning(screen.getWindow().getDecorView()));
        assertEquals(PlaylistStatus.SAVED, Audio160728_PlaylistManager.readStatus(screen));
        assertEquals(SIGNALS, rows(screen));
    }

    @Test
    public void leavingTheScreenSavesItsPlaylist() throws Exception
    {
        ActivityController<Audio160728> screen = host.open(Audio160728.class);
        File file = new File(app.getFilesDir(), FILE);
        // Deleting the file first means any file found afterwards was written by the stop, not by
        // the launch.
        assertTrue(file.delete());
        screen.pause().stop();
        host.settle();
        PlaylistStorage storage = new PlaylistStorage();
        // The file is loaded back through the app's own storage class and its tracks counted
        // against the five signals.
        storage.load(app, FILE);
        assertEquals(SIGNALS.size(), storage.read(app).size());
    }

    @Test
    public void comingBackLoadsOrExpandsByTheStoredStatus()
    {
        ActivityController<Audio160728> screen = host.open(Audio160728.class);
        screen.pause().stop();
        host.settle();
        // After a stop whose save has settled, resuming must send LOAD; forcing STATUS to EXPANDED
        // in the manager's preferences makes the next resume send EXPAND instead.
        screen.restart().resume();
        assertEquals(MANAGER + "action.LOAD", nextManagerIntent().getAction());
        host.settle();
        assertEquals(SIGNALS, rows(screen.get()));
        screen.pause().stop();
        host.settle();
        app.getSharedPreferences("com.lannenix.waletsuper.Audio160728.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        screen.restart().resume();
        assertEquals(MANAGER + "action.EXPAND", nextManagerIntent().getAction());
    }

    @Test
    public void cancelEndsAQueuedLoadAndExpansion()
    {
        ActivityController<Audio160728> screen = host.open(Audio160728.class);
        screen.pause().stop();
        host.settle();
        screen.restart().resume();
        // LOAD and EXPAND are taken off the started-services queue and delivered by hand below,
        // which fixes their order and their start ids 1 to 3.
        Intent load = nextManagerIntent();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        Intent expand = nextManagerIntent();
        // The manager's worker is held until CANCEL is in, so LOAD and EXPAND are still queued.
        Audio160728_PlaylistManager manager = host.service(Audio160728_PlaylistManager.class);
        CountDownLatch gate = new CountDownLatch(1);
        // Posting the wait to the worker's looper puts it ahead of the three commands; countDown
        // releases it only after all three are queued behind it.
        new Handler(worker()).post(() -> {
            try
            {
                gate.await();
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag so the worker thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        manager.onStartCommand(load, 0, 1);
        manager.onStartCommand(expand, 0, 2);
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app, Audio160728_PlaylistManager.class), 0, 3);
        gate.countDown();
        host.settle();
        List<String> statuses = new ArrayList<String>();
        // Collects the STATUS extra of each ERROR broadcast in sent order: both queued jobs end
        // cancelled, LOAD first, and the stored status is the last one's.
        for(Intent sent : shadowOf(app).getBroadcastIntents())
        {
            if((MANAGER + "broadcast.ERROR").equals(sent.getAction()))
                statuses.add(sent.getStringExtra("com.lannenix.waletsuper.PlaylistManager.extra.STATUS"));
        }
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio160728_PlaylistManager.readStatus(app));
        // The list still shows the five signals, so cancelling leaves the rows as they were.
        assertEquals(SIGNALS, rows(screen.get()));
    }

    @Test
    public void anExpansionWithoutItsArraysEndsInAnError()
    {
        host.launch(Audio160728.class);
        // This EXPAND intent carries no extras, so the manager must store ERROR_EXPANDING and send
        // ERROR as its last broadcast.
        app.startService(new Intent(MANAGER + "action.EXPAND", null, app, Audio160728_PlaylistManager.class));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio160728_PlaylistManager.readStatus(app));
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(MANAGER + "broadcast.ERROR", error.getAction());
    }

    @Test
    public void onlyArraysThatPairUpAreExpandable()
    {
        // Audio160728's types and files arrays pair up; 160727's types with 160728's files, or
        // resource id 0 for the types, do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio160728_track_types, R.array.Audio160728_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio160727_track_types, R.array.Audio160728_track_files));
        assertFalse(Playlist.isExpandable(app, 0, R.array.Audio160728_track_files));
    }

    /** Each row as the user reads it: the title, then the description when one shows. */
    private static List<String> rows(ListActivity screen)
    {
        // Rows come from the adapter rather than the ListView's children, so rows off screen are
        // counted too.
        List<String> rows = new ArrayList<String>();
        for(int i = 0; i < screen.getListAdapter().getCount(); i++)
        {
            View row = screen.getListAdapter().getView(i, null, screen.getListView());
            TextView description = row.findViewById(R.id.row_description);
            rows.add(((TextView)row.findViewById(R.id.row_title)).getText()
                    + (description.getVisibility() == View.VISIBLE ? " / " + description.getText() : ""));
        }
        return rows;
    }

    private static boolean bold(View row)
    {
        // The adapter sets the default bold face; Robolectric's legacy graphics don't tell its style.
        return ((TextView)row.findViewById(R.id.row_title)).getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD);
    }

    /** Saves a one-track playlist as the screen's file, through the app's own storage. */
    private File save(String title) throws Exception
    {
        // One ASSET track with an empty descriptions array, so the screen's single row reads just
        // the title.
        Playlist playlist = new PlaylistBuilder(app).setName("saved").setTracks(new String[] {"first_signal.ogg"},
                new String[] {title}, new String[0], new String[] {"ASSET"}).build();
        new PlaylistStorage(playlist).save(app, FILE);
        return new File(app.getFilesDir(), FILE);
    }

    private Intent nextManagerIntent()
    {
        Intent intent;
        // Drains started services until one addressed to the manager class; other services'
        // intents are dropped, and null means none is left.
        do
        {
            intent = shadowOf(app).getNextStartedService();
        }
        while(intent != null && !Audio160728_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static Looper worker()
    {
        // The worker is found by its IntentService thread name; a looper whose thread has died is
        // skipped.
        for(Looper looper : ShadowLooper.getAllLoopers())
        {
            if(looper.getThread().isAlive() && looper.getThread().getName().equals("IntentService[Audio160728_PlaylistManager]"))
                return looper;
        }
        throw new AssertionError("the manager has no worker");
    }

    private static boolean spinning(View view)
    {
        // Depth-first search for a shown indeterminate ProgressBar; isShown also needs every
        // ancestor visible.
        if(view instanceof ProgressBar && ((ProgressBar)view).isIndeterminate() && view.isShown())
            return true;
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            if(spinning(((ViewGroup)view).getChildAt(i)))
                return true;
        }
        return false;
    }
}
