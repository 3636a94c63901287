/*
 * Runnable that removes dialog 3 from Audio160735 and then shows the unable_to_get_track_info text
 * as a long toast. It touches the UI, so it must run on the main thread.
 */
package com.lannenix.waletsuper;

import android.widget.Toast;

final class LegacyTrackInfoErrorTask
    implements Runnable
{

    LegacyTrackInfoErrorTask(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio160735 audio;
}
