package com.lannenix.waletsuper;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Gives the activity's status bar the theme colour that its action bar takes. Before Android 5.0
 * the status bar keeps its colour.
 */
final class ThemeHelper
{

    private ThemeHelper()
    {
    }

    @SuppressWarnings("deprecation")
    static void apply(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ActivityHelper.getThemeColor(activity));
        }
    }
}
