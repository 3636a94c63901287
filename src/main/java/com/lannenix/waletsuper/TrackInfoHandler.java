/*
 * Fills Audio160728's track-info fields from loaded track info and the captured item. It then
 * removes dialog 3 and opens dialog 2.
 */
package com.lannenix.waletsuper;

final class TrackInfoHandler
    implements TrackInfoListener
{

    TrackInfoHandler(Audio160728 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always emptied here, so text from an earlier stream lookup
        // doesn't appear in this dialog.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio160728 audio;
    final AudioItem item;
}
