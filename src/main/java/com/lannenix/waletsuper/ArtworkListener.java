/*
 * Callback that an ArtworkRequest holds to receive the drawable for its key.
 */
package com.lannenix.waletsuper;

import android.graphics.drawable.Drawable;

interface ArtworkListener {

    void onArtworkLoaded(Drawable drawable);
}
