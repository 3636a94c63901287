/*
 * Checks the three sound choices in a screen's context menu end to end: a bundled asset copied
 * into MediaStore, flagged for its use and set as that type's default, plus the cases where the
 * screen refuses with a toast and never starts SetRingtoneService. item() fills the context menu
 * as a long press would and picks an item by group id, which the tests use as 1 for ringtone, 2
 * for notification and 3 for alarm. results() lists the service's broadcasts, and refused()
 * asserts a toast, no service start and no result.
 */
package com.lannenix.waletsuper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Ringtone, notification and alarm sound from the context menu: the screen starts SetRingtoneService,
 * which the Host runs against Robolectric's MediaStore (its FakeMediaProvider) and Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * The two results the service broadcasts; results() keeps only actions under this prefix.
     */
    private static final String RINGTONE_SET = "com.lannenix.waletsuper.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.lannenix.waletsuper.SetRingtoneService.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Test
    public void ringtoneIsSetFromABundledTrack() throws Exception
    {
        setsDefault(host.launch(Audio160728.class), 1, RingtoneManager.TYPE_RINGTONE, "Audio160728/first_signal.ogg",
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundIsSetFromABundledTrack() throws Exception
    {
        setsDefault(host.launch(Audio160735.class), 2, RingtoneManager.TYPE_NOTIFICATION, "Audio160735/low_drone.ogg",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundIsSetFromABundledTrack() throws Exception
    {
        setsDefault(host.launch(Audio160727.class), 3, RingtoneManager.TYPE_ALARM, "Audio160727/morning_bell.ogg",
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /** Chooses the menu group for the first row; the type's default then plays the asset's bytes. */
    private void setsDefault(Activity screen, int group, int type, String asset, String flag) throws Exception
    {
        // The item must be reported as handled; the default URI is then polled because the copy is
        // done in the service, not in this call.
        assertTrue(screen.onContextItemSelected(item(screen, 0, group)));
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentResolver resolver = app.getContentResolver();
        // The sound behind the new default must match the bundled asset byte for byte.
        try(InputStream copied = resolver.openInputStream(sound); InputStream bundled = app.getAssets().open(asset))
        {
            assertArrayEquals(bundled.readAllBytes(), copied.readAllBytes());
        }
        // The MediaStore row must carry the chosen flag as 1 and IS_MUSIC as 0.
        try(Cursor row = resolver.query(sound, new String[] { flag, MediaStore.Audio.AudioColumns.IS_MUSIC }, null, null, null))
        {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(0, row.getInt(1));
        }
        // Exactly one broadcast, RINGTONE_SET, and the defaults of the two other types stay unset.
        assertEquals(List.of(RINGTONE_SET), results());
        for(int other : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
            if(other != type)
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, other));
    }

    @Test
    public void noExternalStorageIsRefused()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        // Storage is unmounted only after launch, so the list is there and only the alarm choice
        // itself is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(item(screen, 0, 3));
        refused(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)));
    }

    @Test
    public void liveStreamIsRefused()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        // Position 4 is the live stream, the fifth of Audio160728's signals.
        screen.onContextItemSelected(item(screen, 4, 2));
        refused(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)));
    }

    /** Without telephony the menu offers no ringtone; an item from a menu shown before is refused. */
    @Test
    public void ringtoneWithoutTelephonyIsRefused()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        // The ringtone item is taken while telephony is still present; once both the feature and
        // the phone type are gone, the menu drops group 1 but keeps group 2, and the old item is
        // refused.
        MenuItem ringtone = item(screen, 0, 1);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(screen, 0, 1));
        assertNotNull(item(screen, 0, 2));
        screen.onContextItemSelected(ringtone);
        refused(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
    }

    /** A menu item for a row the list no longer has, and one chosen before the playlist has come. */
    @Test
    public void missingItemOrPlaylistIsRefused()
    {
        Audio160728 screen = host.launch(Audio160728.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // An item built by hand with id 5 and no menu info must be refused with the
        // could-not-get-item toast.
        screen.onContextItemSelected(menu.add(2, 5, 0, R.string.audio_context_menu_notification_sound));
        refused(screen.getString(R.string.error_could_not_get_selected_item));

        // Started from a plain launcher intent rather than through the Host, Audio160727 has no
        // playlist yet when the item is chosen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio160727.class);
        Audio160727 loading = Robolectric.buildActivity(Audio160727.class, launcher).setup().get();
        loading.onContextItemSelected(new ContextMenuBuilder(loading).add(2, 0, 0, R.string.audio_context_menu_notification_sound));
        refused(loading.getString(R.string.error_no_playlist));
    }

    /** The copy cannot be written (a file stands where the Ringtones folder goes): ERROR, no default. */
    @Test
    public void failingCopyBroadcastsError() throws Exception
    {
        // MediaStore keeps the folder under the storage root (Robolectric's public directory is elsewhere).
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES);
        // delete clears whatever stands there so createNewFile can succeed; a plain file then
        // holds the folder's name and the copy cannot be written.
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        Audio160727 screen = host.launch(Audio160727.class);
        screen.onContextItemSelected(item(screen, 1, 1));
        // Waits for the first result, then settles so a later broadcast would also be counted.
        host.runUntil(() -> !results().isEmpty());
        host.settle();
        assertEquals(List.of(ERROR), results());
        // A receiver for ERROR must still be registered when the failure arrives.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ERROR)).isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The failed copy must leave no row in MediaStore.
        try(Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            assertEquals(0, rows.getCount());
        }
        // The screen's receiver takes the result and shows nothing.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(screen.isFinishing());
    }

    private void refused(String toast)
    {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Intent started;
        // Every queued service start is drained, and none may be SetRingtoneService.
        while((started = shadowOf(app).getNextStartedService()) != null)
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        host.settle();
        assertTrue(results().isEmpty());
    }

    private List<String> results()
    {
        List<String> actions = new ArrayList<String>();
        for(Intent sent : shadowOf(app).getBroadcastIntents())
            if(sent.getAction().startsWith("com.lannenix.waletsuper.SetRingtoneService."))
                actions.add(sent.getAction());
        return actions;
    }

    /** The screen's context menu for a row, as a long press opens it; the item of the group, or null. */
    private static MenuItem item(Activity screen, int position, int group)
    {
        ListView list = screen.findViewById(android.R.id.list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view comes from getChildAt, so only rows on screen can be used; the position
        // doubles as the row id.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        for(int i = 0; i < menu.size(); i++)
            if(menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }
}
