package com.lannenix.waletsuper;

/**
 * The step a {@link PlaylistStorage} is at. LOADING and SAVING run file I/O; LOADED waits for
 * read(). CANCELLED is set from another thread and is never overwritten.
 */
public enum StorageState {
    IDLE, LOADING, LOADED, SAVING, DONE, FAILED, CANCELLED
}
