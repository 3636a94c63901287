package com.lannenix.waletsuper;

/** What follows a track that has finished playing; the name is stored under "REPEAT_MODE". */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
