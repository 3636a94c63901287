package com.lannenix.waletsuper;

/** The order a playlist plays in; the name is stored under "PLAYLIST_MODE". */
public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}
