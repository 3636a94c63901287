/*
 * Clears the owner's showingTrackInfo flag on any click of the attached dialog, whatever button
 * the which value names.
 */
package com.lannenix.waletsuper;

import android.content.DialogInterface;

final class DialogClickListener
implements android.content.DialogInterface.OnClickListener {
    
    final Audio160727 owner;

    DialogClickListener(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.showingTrackInfo = false;
    }
}
