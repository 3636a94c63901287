package com.lannenix.waletsuper;

final class LegacyTrackReadyTask
    implements Runnable
{

    LegacyTrackReadyTask(Audio160735 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with title and description only; artist, album and year are always blank here.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // The flag is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio160735 audio;
    final AudioItem item;
}
