package com.lannenix.waletsuper;

/** Why a playlist moves to its next track: a user's request, or the end of the current track. */
public enum AdvanceReason {
    MANUAL, COMPLETED
}
