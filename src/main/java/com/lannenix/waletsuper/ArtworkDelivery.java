/*
 * Runnable that passes a drawable it was given to the request's listener when run. It skips
 * delivery when the request has no listener, and passes the drawable without a null check.
 */
package com.lannenix.waletsuper;

import android.graphics.drawable.Drawable;

/**
 * Hands an already loaded drawable to the request's listener.
 */
final class ArtworkDelivery implements Runnable {
    
    final ArtworkManager owner;
    
    final Drawable drawable;
    
    final ArtworkRequest request;

    ArtworkDelivery(ArtworkManager owner, ArtworkRequest request,
            Drawable drawable) {
        this.owner = owner;
        this.request = request;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        if (request.listener != null) {
            request.listener.onArtworkLoaded(drawable);
        }
    }
}
