package com.lannenix.waletsuper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink runnable on the main thread every half second until stopped. Each run toggles the
 * view once, so the view blinks.
 */
final class ViewFadeController
{

    private static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable blink;

    private final Runnable repeater = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    ViewFadeController(Runnable blink)
    {
        this.blink = blink;
    }

    /**
     * Starts blinking at once; a call while blinking restarts it rather than adding a second loop.
     */
    void startBlinking()
    {
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    /**
     * Leaves the view as the last run set it; the callers make it visible again.
     */
    void stopBlinking()
    {
        handler.removeCallbacks(repeater);
    }
}
