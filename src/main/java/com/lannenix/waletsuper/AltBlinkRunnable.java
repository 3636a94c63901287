/*
 * Flips the owner's time label between shown and hidden each time it runs, and does nothing while
 * the label is null.
 */
package com.lannenix.waletsuper;

import android.view.View;

/**
 * Toggles the visibility of the current time label.
 */
final class AltBlinkRunnable implements Runnable {
    
    final Audio160728 owner;

    AltBlinkRunnable(Audio160728 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.currentTimeView != null) {
            if (owner.blinkVisible) {
                owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag names the visibility this run applies, so inverting it afterwards makes the
            // next run apply the opposite one.
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}
