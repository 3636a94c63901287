package com.lannenix.waletsuper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu work shared by the list screens.
 */
final class ActivityHelper
{

    private ActivityHelper()
    {
    }

    /**
     * homeEnabled turns the home button and its up arrow on; iconId, when not 0, replaces the
     * home icon.
     */
    static void setupActionBar(ActionBar actionBar, boolean homeEnabled, int iconId)
    {
        actionBar.setHomeButtonEnabled(homeEnabled);
        actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
        if (iconId != 0)
            actionBar.setIcon(iconId);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeColor)
    {
        applyActionBarTheme(actionBar, themeColor);
    }

    static void applyActionBarTheme(ActionBar actionBar, int themeColor)
    {
        if (actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
    }

    /**
     * The theme's primary colour, or black when the theme gives none as a colour value (always
     * before Android 5.0, which has no primary colour).
     */
    static int getThemeColor(Context context)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
            && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return Color.BLACK;
    }

    /**
     * The app's name, which the share text falls back to.
     */
    static String getShareTitle(Context context, int themeColor)
    {
        return context.getString(R.string.app_name);
    }

    /**
     * Handles the items of default_options_menu and the home button; returns false for any other
     * item.
     */
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.about)
        {
            // Dialog 0 is the about dialog that the screens build with AboutDialogs.
            activity.showDialog(0);
            return true;
        }
        if (id == android.R.id.home)
        {
            activity.finish();
            return true;
        }
        return false;
    }
}
