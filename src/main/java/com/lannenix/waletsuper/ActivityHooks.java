package com.lannenix.waletsuper;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's hooks into its ad and analytics services, which are not rebuilt here.
 * The screens call these at each lifecycle step; they do nothing.
 */
final class ActivityHooks
{

    private ActivityHooks()
    {
    }

    static void onCreate(Activity activity, LinearLayout contentLayout)
    {
    }

    static void onStart(Activity activity)
    {
    }

    static void onRestart()
    {
    }

    static void onResume(Activity activity)
    {
    }

    static void onPause(Activity activity)
    {
    }

    static void onStop(Activity activity)
    {
    }

    static void onDestroy(Activity activity)
    {
    }

    static void onBackPressed(Activity activity)
    {
    }
}
