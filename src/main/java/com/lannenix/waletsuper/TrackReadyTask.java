package com.lannenix.waletsuper;

final class TrackReadyTask
    implements Runnable
{

    TrackReadyTask(Audio160728 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with title and URL only; artist, album and year are always blank here.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio160728.access$5000(audio);
        Audio160728.access$5300(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.getUrl();
        Audio160728.access$4600(audio);
        // The flag is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio160728 audio;
    final AudioItem item;
}
