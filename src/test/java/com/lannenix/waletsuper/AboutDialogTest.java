/*
 * Robolectric tests that open the About dialog through a screen's own options menu, then check its
 * texts and the single link in its custom text. openAbout has the screen fill a fresh MenuBuilder,
 * selects the About item and returns the latest AlertDialog. tap turns a character offset into a
 * touch position, so the link's click handling runs as it would for a finger. Host.settle runs
 * after each step, so toasts and started activities are recorded before the asserts read them.
 */
package com.lannenix.waletsuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The About dialog from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest
{
    /**
     * Host is built per test instance, so storage, media info and the service bindings are in
     * place before any screen launches.
     */
    private final Host host = new Host();

    @Test
    public void aboutItemOpensTheDialogWithVersionAndLink() throws Exception
    {
        Audio160728 audio = host.launch(Audio160728.class);
        AlertDialog about = openAbout(audio);
        // The version comes from the package manager, so the assertion follows whatever
        // versionName the build gives.
        String version = audio.getPackageManager().getPackageInfo(audio.getPackageName(), 0).versionName;
        assertTrue(version != null && version.length() > 0);
        assertEquals(audio.getString(R.string.about_dialog_title, audio.getString(R.string.app_name)),
                shadowOf(about).getTitle().toString());
        assertEquals("Version: " + version, text(about, R.id.app_version));
        assertEquals("Developed by: Sample Studio", text(about, R.id.app_developer));
        // Formatted resource strings are used here, so only the format arguments are fixed by the
        // test.
        assertEquals(audio.getString(R.string.about_dialog_build_version, "4.6.2/336"), text(about, R.id.build_version));
        assertEquals(audio.getString(R.string.about_dialog_copyright, "2016"), text(about, R.id.copyright));
        TextView custom = about.findViewById(R.id.custom_text);
        assertTrue(custom.getText().toString().contains("example.com"));
        assertEquals("http://example.com/", link(custom).getURL());
    }

    @Test
    public void linkThatNothingCanOpenShowsFailedToOpen()
    {
        // A device with no browser: starting the link's activity fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Audio160727 audio = host.launch(Audio160727.class);
        AlertDialog about = openAbout(audio);
        TextView custom = about.findViewById(R.id.custom_text);
        // Offset + 2 is the third character of the link text, so the touch falls inside the span
        // rather than at its edge.
        tap(custom, custom.getText().toString().indexOf("example.com") + 2);
        host.settle();
        assertEquals(audio.getString(R.string.failed_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkThatABrowserOpensStartsIt()
    {
        Audio160727 audio = host.launch(Audio160727.class);
        AlertDialog about = openAbout(audio);
        TextView custom = about.findViewById(R.id.custom_text);
        tap(custom, custom.getText().toString().indexOf("example.com") + 2);
        host.settle();
        assertEquals("http://example.com/", shadowOf(audio).getNextStartedActivity().getDataString());
        // No toast at all, so a successful start must not also show the failure message.
        assertNull(ShadowToast.getLatestToast());
    }

    /** Picks About in the screen's own options menu. */
    private AlertDialog openAbout(Activity screen)
    {
        MenuBuilder menu = new MenuBuilder(screen);
        // Calling onCreatePanelMenu with FEATURE_OPTIONS_PANEL runs the screen's own menu
        // creation, so the test sees exactly the items the screen adds.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem about = menu.findItem(R.id.about);
        assertEquals(screen.getString(R.string.menu_about), about.getTitle().toString());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, about);
        host.settle();
        // getLatestAlertDialog returns the most recently shown dialog, which is why settle has to
        // run first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static URLSpan link(TextView view)
    {
        // The test fails unless the whole text holds exactly one URLSpan.
        URLSpan[] links = ((Spanned)view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        return links[0];
    }

    /** A finger down and up on the character at offset. */
    private static void tap(TextView view, int offset)
    {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is the midpoint of the character, between its left edge and the next one's. Total
        // padding is added because Layout positions are relative to the text area. For example,
        // padding 10 and edges 40 and 48 give x = 54.
        float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        // y is the middle of the character's line, shifted by the top padding in the same way.
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same spot, so the view takes it as
        // a tap rather than a move.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(AlertDialog dialog, int id)
    {
        // A missing id fails with a NullPointerException, because the view is cast and used
        // without a check.
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }
}
