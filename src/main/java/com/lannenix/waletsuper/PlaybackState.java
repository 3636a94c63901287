package com.lannenix.waletsuper;

/** The audio player's state. The names are mixed case because they travel as strings in broadcasts. */
public enum PlaybackState {
    Preparing, Stopped, Playing, Paused
}
