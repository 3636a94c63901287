/*
 * Reacts only to drags by the user. The time label follows every drag, but the service seeks only
 * while a playlist is playing.
 */
package com.lannenix.waletsuper;

import android.widget.SeekBar;

final class SeekBarListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    SeekBarListener(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        // Progress set from code, such as by the periodic progress update, has fromUser false, so
        // it never causes a seek.
        if(fromUser && audio.audioService != null)
        {
            if(audio.isPlayingPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTime(TimeFormat.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio160735 audio;
}
