package com.lannenix.waletsuper;

import android.content.res.Resources;

/**
 * The store holds the drawables that the artwork keys (resource ids) name.
 */
final class ArtworkCache {

    final Resources store;

    ArtworkCache(Resources store) {
        this.store = store;
    }
}
