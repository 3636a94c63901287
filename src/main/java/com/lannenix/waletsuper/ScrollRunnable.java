/*
 * Runnable that scrolls the given view to the owner's trackInfoScrollY at x 0, reading that value
 * when it runs rather than when created.
 */
package com.lannenix.waletsuper;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    
    final Audio160727 owner;
    
    final ScrollView view;

    ScrollRunnable(Audio160727 owner, ScrollView scrollView) {
        this.owner = owner;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        view.scrollTo(0, owner.trackInfoScrollY);
    }
}
