/*
 * Runnable that removes dialog 3 and fills the owner's track info fields from the track alone. It
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.lannenix.waletsuper;

/**
 * Shows the info dialog with only the title and description of the track.
 */
final class FallbackInfoRunnable implements Runnable {
    
    final Audio160727 owner;
    
    final AudioItem track;

    FallbackInfoRunnable(Audio160727 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = track.getTitle();
        // Tag fields are set to empty strings rather than left alone, so values from an earlier
        // track never carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.getDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
