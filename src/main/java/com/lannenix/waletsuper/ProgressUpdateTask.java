/*
 * Runnable that copies the playback position into the seek bar and the time label. It posts itself
 * again every second while the service is playing.
 */
package com.lannenix.waletsuper;

final class ProgressUpdateTask
    implements Runnable
{

    ProgressUpdateTask(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if(audio.audioService != null)
        {
            if(audio.seekBar != null)
            {
                int j = audio.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if(j != -1)
                {
                    audio.seekBar.setProgress(j);
                    audio.setCurrentTime(TimeFormat.format(j));
                } else
                {
                    audio.seekBar.setProgress(j);
                    audio.setCurrentTime("0:00");
                }
                // Reposts audio.progressRunnable, not this instance. Once playback stops the loop
                // ends, and it must be posted again to resume.
                if(audio.audioService.isPlaying())
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
            }
        }
    }

    final Audio160735 audio;
}
