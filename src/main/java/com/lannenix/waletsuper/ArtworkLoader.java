package com.lannenix.waletsuper;

import android.graphics.drawable.Drawable;

/**
 * Looks up the requested drawable and passes it to the listener if found.
 */
final class ArtworkLoader implements Runnable {
    
    final ArtworkManager owner;
    
    final ArtworkRequest request;

    ArtworkLoader(ArtworkManager owner, ArtworkRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        // The store is read only when a listener exists.
        if (request.listener != null) {
            Drawable drawable = owner.cache.store.getDrawable(request.key);
            // A miss calls nothing, so the listener only hears about drawables that were found.
            if (drawable != null) {
                request.listener.onArtworkLoaded(drawable);
            }
        }
    }
}
