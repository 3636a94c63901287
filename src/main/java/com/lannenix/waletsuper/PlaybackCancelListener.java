/*
 * Clears the showingTrackInfo flag on Audio160728 when the dialog this listener is attached to is
 * cancelled, such as by the back key.
 */
package com.lannenix.waletsuper;

import android.content.DialogInterface;

final class PlaybackCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    PlaybackCancelListener(Audio160728 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio160728 audio;
}
