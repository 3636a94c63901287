/*
 * Clears the showingTrackInfo flag on Audio160735 when the dialog this listener is attached to is
 * cancelled, such as by the back key.
 */
package com.lannenix.waletsuper;

import android.content.DialogInterface;

final class LegacyPlaybackCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    LegacyPlaybackCancelListener(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio160735 audio;
}
