/*
 * Flips the owner's timeCurrent label between shown and hidden each time it runs, and does nothing
 * while the label is null.
 */
package com.lannenix.waletsuper;

import android.view.View;

/**
 * Toggles the visibility of the current time label.
 */
final class BlinkRunnable implements Runnable {
    
    final Audio160727 owner;

    BlinkRunnable(Audio160727 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.timeCurrent != null) {
            if (owner.blinkVisible) {
                owner.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                owner.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // The flag names the visibility this run applies, so inverting it makes the next run
            // apply the opposite one.
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}
