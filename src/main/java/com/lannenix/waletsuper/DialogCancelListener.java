/*
 * Clears the owner's showingTrackInfo flag when the attached dialog is cancelled, so the owner no
 * longer treats track info as showing.
 */
package com.lannenix.waletsuper;

import android.content.DialogInterface;

final class DialogCancelListener
implements android.content.DialogInterface.OnCancelListener {
    
    final Audio160727 owner;

    DialogCancelListener(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.showingTrackInfo = false;
    }
}
