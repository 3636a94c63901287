package com.lannenix.waletsuper;

import android.content.DialogInterface;

/**
 * Cancels the running track info task when its progress dialog is cancelled.
 */
final class CancelTaskListener
implements android.content.DialogInterface.OnCancelListener {
    
    final Audio160727 owner;

    CancelTaskListener(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing happens without a task; cancel(true) lets the running background work be
        // interrupted.
        if (owner.trackInfoTask != null) {
            owner.trackInfoTask.cancel(true);
            owner.removeDialog(3);
        }
    }
}
