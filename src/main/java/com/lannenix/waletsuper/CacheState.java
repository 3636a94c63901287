package com.lannenix.waletsuper;

/**
 * State of one cache entry. The constant's name is broadcast by AudioCacheService and written to
 * the cache file, so the names must not change.
 */
public enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    STOPPED,
    PAUSED
}
