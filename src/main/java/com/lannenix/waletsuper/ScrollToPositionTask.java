/*
 * Runnable that scrolls the given ScrollView to the trackInfoScrollY offset on Audio160728. The
 * offset is read when the task runs, not when it is created.
 */
package com.lannenix.waletsuper;

import android.widget.ScrollView;

final class ScrollToPositionTask
    implements Runnable
{

    ScrollToPositionTask(Audio160728 audio, ScrollView scrollview)
    {
        this.audio = audio;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio160728 audio;
    final ScrollView scrollView;
}
