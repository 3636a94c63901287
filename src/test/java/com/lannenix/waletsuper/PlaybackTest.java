/*
 * Robolectric tests that drive AudioService through the controls of Audio160728, Audio160727 and
 * Audio160735: row taps, buttons, the seek bar, the options menu, and the repeat and shuffle
 * indicators. Host's shadow MediaPlayer reports every source as Host.TRACK_MS (5000 ms) long, so
 * moving the main looper's clock past that length completes a track. Every action helper runs
 * Host.settle afterwards, so service state and view texts are read only once started services and
 * loopers have gone quiet.
 */
package com.lannenix.waletsuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

/** AudioService and the player controls of the three screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private final Host host = new Host();
    /**
     * host.service returns the same instance that the Host constructor bound, so the test reads
     * the state that the screens' bindings see.
     */
    private final AudioService service = host.service(AudioService.class);

    @Test
    public void rowTapPlaysThatTrackAndStopsAtItsEnd()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        tapRow(screen, 1);
        assertPlaying(screen.playlist.getItem(1));
        assertEquals("Second Signal", text(screen, R.id.track_title));
        // 5000 ms formats as "0:05".
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // A tapped row plays alone: its end stops the service.
        advance(Host.TRACK_MS + 100);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertSame(screen.playlist.getItem(1), service.getCurrentItem());
        // After a track finishes and the service stops, it keeps the current item but reports -1
        // for both position and duration.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void buttonsPlayPauseSkipStopAndMenuStops()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        click(screen, R.id.play);
        assertPlaying(screen.playlist.getItem(0));
        advance(2000);
        click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        click(screen, R.id.play);
        assertPlaying(screen.playlist.getItem(0));
        // A restart would put the position back near 0; at least 2000 ms proves that playback
        // resumed.
        assertTrue("resumed, not restarted", service.getPosition() >= 2000);
        click(screen, R.id.next);
        assertPlaying(screen.playlist.getItem(1));
        click(screen, R.id.prev);
        assertPlaying(screen.playlist.getItem(0));
        click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        click(screen, R.id.play);
        assertPlaying(screen.playlist.getItem(0));
        menu(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void skipButtonsMoveTheLocalSelectionWhileAnotherPlaylistPlays()
    {
        Audio160727 other = host.launch(Audio160727.class);
        tapRow(other, 0);
        Audio160728 screen = host.launch(Audio160728.class);
        // The seek bar is disabled because this screen's playlist is not the one playing.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.prev);
        assertEquals(0, screen.playlist.getCurrentIndex());
        // The button presses moved only this screen's selection; the service still plays the other
        // playlist.
        assertSame(other.playlist, service.getPlaylist());
        assertPlaying(other.playlist.getItem(0));
        // Play takes this screen's playlist over at its selection.
        click(screen, R.id.play);
        assertSame(screen.playlist, service.getPlaylist());
        assertPlaying(screen.playlist.getItem(0));
    }

    @Test
    public void completionFollowsRepeatModeAfterThePlayButton()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        click(screen, R.id.play);
        // TRACK_MS + 100 carries past the track's end. After the play button, the end moves on to
        // the next track instead of stopping, as it does after a row tap.
        advance(Host.TRACK_MS + 100);
        assertPlaying(screen.playlist.getItem(1));
        // One click sets ONE_TRACK, so track 1 plays again when it ends.
        click(screen, R.id.indicator_repeat_box);
        advance(Host.TRACK_MS + 100);
        assertPlaying(screen.playlist.getItem(1));
        click(screen, R.id.indicator_repeat_box);
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        advance(Host.TRACK_MS + 100);
        assertPlaying(screen.playlist.getItem(0));
        click(screen, R.id.indicator_repeat_box);
        click(screen, R.id.prev);
        advance(Host.TRACK_MS + 100);
        // After the third click and one prev, the end of the track stops the service instead of
        // starting another.
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void seekBarSeeksAndFollowsPlayback()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        tapRow(screen, 0);
        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_MS, bar.getMax());
        // fromUser is true, as for a drag, so the listener seeks the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.settle();
        assertTrue(service.getPosition() >= 1000);
        assertEquals(1000, bar.getProgress());
        assertEquals("0:01", text(screen, R.id.time_current));
        // The bar moves on every second while playing.
        advance(2000);
        // The bar started at 1000 ms, and after two more seconds its progress has moved past 2000.
        assertTrue(bar.getProgress() > 2000);
        // The time label shows the bar's progress formatted by TimeFormat.
        assertEquals(TimeFormat.format(bar.getProgress()), text(screen, R.id.time_current));
    }

    @Test
    public void currentTimeBlinksWhilePaused()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        tapRow(screen, 0);
        click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        int first = time.getVisibility();
        advance(500);
        // After one 500 ms blink interval the visibility has been toggled.
        assertTrue(first != time.getVisibility());
        click(screen, R.id.play);
        advance(500);
        // Play stops the blinking and leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeShowAndKeepTheMode()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        assertIcon(screen, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertIcon(screen, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        // The options menu is built fresh and then prepared, so its check marks reflect the
        // service's current modes.
        MenuWrapper options = options(screen);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
        // The relaunched screen reads the kept modes back: repeat all on the playlist, and shuffle
        // off as the menu set it last.
        Audio160728 again = host.launch(Audio160728.class);
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
        assertIcon(again, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        assertIcon(again, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off);
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception
    {
        Audio160728 screen = host.launch(Audio160728.class);
        tapRow(screen, 1);
        menu(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Second Signal", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The menu is created so that the share action provider receives its intent.
        options(screen);
        // The action provider keeps its intent in ABS's package-private ActivityChooserModel.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
                "get", ReflectionHelpers.ClassParameter.from(Context.class, screen), ReflectionHelpers.ClassParameter.from(String.class, "share_history.xml"));
        // The intent the provider holds carries the same now-playing text as the one sent.
        Intent provided = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals("Listening to Second Signal", provided.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        menu(screen, R.id.goto_current_track);
        // Nothing has played yet, so the toast says so.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionSettlesThePlaylist()
    {
        Audio160728 first = host.launch(Audio160728.class);
        // The first screen to connect hands its playlist to the idle service.
        assertSame(first.playlist, service.getPlaylist());
        Audio160727 other = host.launch(Audio160727.class);
        assertSame(first.playlist, service.getPlaylist());
        // The second screen's connection leaves the service on the first playlist, so this screen
        // reports that it is not the one playing.
        assertFalse(other.isPlayingThisPlaylist());
        Audio160728 second = host.launch(Audio160728.class);
        // A relaunched Audio160728 reuses the playlist object the service holds, and its adapter
        // shows those same items.
        assertSame(first.playlist, second.playlist);
        assertSame(first.playlist.getItem(0), second.getListAdapter().getItem(0));
    }

    @Test
    public void unplayableTrackEndsInErrorShownOnScreen()
    {
        // addException makes preparing that source throw the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/remote.mp3"),
                new IOException("unreachable"));
        Audio160728 screen = host.launch(Audio160728.class);
        tapRow(screen, 3);
        // The failure ends in Stopped, and the title shows the "Unable to play" text instead of
        // the track name.
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Remote Signal", text(screen, R.id.track_title));
    }

    @Test
    public void liveStreamHasNoDurationAndNoSeek()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        tapRow(screen, 4);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(screen, R.id.time_total));
        // A seek on a stream is ignored, so the position stays below 3000.
        service.seekTo(3000);
        assertTrue(service.getPosition() < 3000);
    }

    @Test
    public void audio160727ControlsDriveTheService()
    {
        Audio160727 screen = host.launch(Audio160727.class);
        tapRow(screen, 1);
        assertPlaying(screen.playlist.getItem(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        int first = time.getVisibility();
        advance(500);
        assertTrue(first != time.getVisibility());
        click(screen, R.id.play);
        click(screen, R.id.next);
        assertPlaying(screen.playlist.getItem(2));
        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(service.getPosition() >= 2000);
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        menu(screen, R.id.share);
        // The shared text is "Listening to " followed by the service's now-playing text.
        assertEquals("Listening to " + service.getNowPlayingText(),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        click(screen, R.id.play);
        menu(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void audio160735RowTapPlaysAndStopButtonStops()
    {
        Audio160735 screen = host.launch(Audio160735.class);
        tapRow(screen, 2);
        assertPlaying(screen.playlist.getItem(2));
        click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    private void assertPlaying(AudioItem item)
    {
        assertEquals(PlaybackState.Playing, service.getState());
        assertSame(item, service.getCurrentItem());
    }

    private void tapRow(android.app.ListActivity screen, int row)
    {
        // No row view is passed; position and id are both the row.
        screen.getListView().performItemClick(null, row, row);
        host.settle();
    }

    private void click(Activity screen, int id)
    {
        // performClick returns true only when a click listener is set, so a button that is not
        // wired up fails here.
        assertTrue(screen.findViewById(id).performClick());
        host.settle();
    }

    private void menu(Activity screen, int id)
    {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void advance(long ms)
    {
        // idleFor moves the main looper's clock forward, so delayed posts such as blinks, seek-bar
        // updates and track completion run; settle then runs what they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private static MenuWrapper options(com.actionbarsherlock.app.SherlockListActivity screen)
    {
        // The platform MenuBuilder is wrapped in a MenuWrapper, the menu type that the screen's
        // onCreateOptionsMenu takes.
        MenuWrapper menu = new MenuWrapper(new MenuBuilder(screen));
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private static void assertIcon(Activity screen, int id, int drawable)
    {
        // The drawable is compared by the resource id it was created from.
        assertEquals(drawable, shadowOf(((ImageView)screen.findViewById(id)).getDrawable()).getCreatedFromResId());
    }
}
