/*
 * Runnable that removes dialog 3, passes the track and its Icecast metadata to the owner's
 * onTrackInfoFetched, then sets showingTrackInfo and opens dialog 2.
 */
package com.lannenix.waletsuper;

final class AltPlayTrackRunnable implements Runnable {
    
    final Audio160728 owner;
    
    final AudioItem track;
    
    final IcecastMetadata metadata;

    AltPlayTrackRunnable(Audio160728 owner, AudioItem track, IcecastMetadata metadata) {
        this.owner = owner;
        this.track = track;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio160728.onTrackInfoFetched(owner, track, metadata);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
