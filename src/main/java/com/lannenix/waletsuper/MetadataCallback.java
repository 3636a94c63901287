/*
 * When tags arrive, removes dialog 3 and fills the owner's fields. Title and description come from
 * the track, and artist, album and year come from the info. All fields are set before
 * showingTrackInfo is set and dialog 2 opens.
 */
package com.lannenix.waletsuper;

/**
 * Fills the track info fields from the read tags and shows the info dialog.
 */
final class MetadataCallback
implements TrackInfoListener {
    
    final Audio160727 owner;
    
    final AudioItem track;

    MetadataCallback(Audio160727 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTitle = track.getTitle();
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.getArtist();
            owner.trackInfoAlbum = trackInfo.getAlbum();
            owner.trackInfoYear = trackInfo.getYear();
        } else {
            // A null result blanks these fields so an earlier track's tags do not remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // File tags supply no Shoutcast value, so it is cleared on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.getDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
