package com.lannenix.waletsuper;

import android.view.View;

final class BlinkRunnable2
    implements Runnable
{

    BlinkRunnable2(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Applies the current flag (visible or invisible), then flips it. It doesn't repost
        // itself, so each blink needs a new post.
        if(audio.currentTimeView != null)
        {
            if(audio.blinkVisible)
                audio.currentTimeView.setVisibility(View.VISIBLE);
            else
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            audio.blinkVisible = !audio.blinkVisible;
        }
    }

    final Audio160735 audio;
}
