package com.lannenix.waletsuper;

/** How the audio is played; read from the preferences by PodcastPreferences. */
public enum PlayerType {
    STREAM
}
