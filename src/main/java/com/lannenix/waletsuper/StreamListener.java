package com.lannenix.waletsuper;

/**
 * Receives the statistics of a live stream's server, on the main thread.
 */
public interface StreamListener {

    void onResolved(IcecastMetadata metadata);

    /**
     * Codes: -1 the statistics page could not be fetched, -3 it could not be read.
     */
    void onError(String url, int code);
}
