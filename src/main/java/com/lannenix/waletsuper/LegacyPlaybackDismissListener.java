/*
 * Clears the showingTrackInfo flag on Audio160735 when any button of the dialog this listener is
 * attached to is clicked. The button index is ignored.
 */
package com.lannenix.waletsuper;

import android.content.DialogInterface;

final class LegacyPlaybackDismissListener
    implements android.content.DialogInterface.OnClickListener
{

    LegacyPlaybackDismissListener(Audio160735 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    final Audio160735 audio;
}
