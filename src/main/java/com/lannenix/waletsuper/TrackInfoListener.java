package com.lannenix.waletsuper;

/**
 * Receives the tags read for a track, on the main thread.
 */
public interface TrackInfoListener {

    void onInfoLoaded(TrackInfo trackInfo);
}
