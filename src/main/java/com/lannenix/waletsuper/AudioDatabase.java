package com.lannenix.waletsuper;

/**
 * Cache entries keyed by the audio's URI. Setters create a missing entry.
 */
public interface AudioDatabase {
    void setCallback(CacheListener listener);

    CacheItem getItem(String key);

    /** Folder that downloaded files are written to. */
    String getCacheDirPath();

    boolean contains(String key);

    /** True when the entry's file is marked available. */
    boolean isCached(String key);

    CacheState getStatus(String key);

    void setStatus(String key, CacheState value);

    void setPath(String key, String path);

    void setProgress(String key, int value);

    void setProgress(String key, int value, CacheState status);

    String getPath(String key);

    String getFileName(String key);

    /** Path inside the cache folder that a download of the key is written to. */
    String createPath(String key);

    void setAvailable(String key, boolean value);
}
