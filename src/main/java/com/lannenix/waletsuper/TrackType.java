package com.lannenix.waletsuper;

/**
 * Where a track comes from. The names are the strings of the *_track_types arrays: ASSET is a file
 * bundled in the app's assets, REMOTE a downloadable file on a server, LIVE_STREAM a live stream.
 */
public enum TrackType {
    ASSET, REMOTE, LIVE_STREAM;

    public boolean isLiveStream() { return this == LIVE_STREAM; }

    public boolean isLocal() { return this == ASSET; }
}
