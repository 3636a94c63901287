package com.lannenix.waletsuper;

/**
 * One entry of an AudioCacheMap: where its file is, its progress, its state and whether the file
 * is available.
 */
public class CacheItem {

    String path = "";
    int progress;
    CacheState status = CacheState.NONE;
    boolean available;

    /** A new entry with no file, in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return status;
    }

    public boolean isAvailable() {
        return available;
    }
}
