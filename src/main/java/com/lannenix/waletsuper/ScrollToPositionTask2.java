/*
 * Scrolls the given ScrollView back to the vertical offset stored in the Audio160735's
 * trackInfoScrollY whenever it is run.
 */
package com.lannenix.waletsuper;

import android.widget.ScrollView;

final class ScrollToPositionTask2
    implements Runnable
{

    ScrollToPositionTask2(Audio160735 audio, ScrollView scrollview)
    {
        this.audio = audio;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        // The offset is read at run time, not at construction, so the latest trackInfoScrollY
        // applies.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio160735 audio;
    final ScrollView scrollView;
}
