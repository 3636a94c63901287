/*
 * Runnable that removes dialog 3, lets the owner fill its track info from the track and its
 * Icecast metadata, then sets showingTrackInfo and opens dialog 2.
 */
package com.lannenix.waletsuper;

final class PlayTrackRunnable implements Runnable {
    
    final Audio160727 owner;
    
    final AudioItem track;
    
    final IcecastMetadata metadata;

    PlayTrackRunnable(Audio160727 audio160727, AudioItem track, IcecastMetadata metadata) {
        this.owner = audio160727;
        this.track = track;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setTrackInfo(track, metadata);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
