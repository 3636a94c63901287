package com.lannenix.waletsuper;

/**
 * Told by an AudioDatabase when the state of one of its entries changes.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}
