package com.lannenix.waletsuper;

/** Who made a playlist; the screens build theirs automatically from their arrays. */
public enum PlaylistOrigin {
    AUTOMATIC
}
