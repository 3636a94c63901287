/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as context.
 */
package com.lannenix.waletsuper;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
    
    final Audio160727 owner;

    UnableToGetInfoToast(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
