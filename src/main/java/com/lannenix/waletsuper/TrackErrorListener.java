package com.lannenix.waletsuper;

/**
 * Receives stream results for a track and keeps the URI of failed requests.
 */
final class TrackErrorListener
implements StreamListener {
    
    final Audio160727 owner;
    
    final AudioItem track;

    TrackErrorListener(Audio160727 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResolved(IcecastMetadata metadata) {
        owner.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
        // Only fetch and parse errors store the URI in lastBad7Html, replacing any earlier one;
        // other codes change nothing.
        case MetadataRefreshTask.ERROR_PARSE:
        case MetadataRefreshTask.ERROR_FETCH:
            owner.lastBad7Html = url;
            break;
        default:
            break;
        }
    }
}
