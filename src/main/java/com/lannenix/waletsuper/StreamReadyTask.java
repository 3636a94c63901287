package com.lannenix.waletsuper;

final class StreamReadyTask
    implements Runnable
{

    StreamReadyTask(Audio160735 audio, AudioItem audioitem, IcecastMetadata icecastmetadata)
    {
        this.audio = audio;
        item = audioitem;
        metadata = icecastmetadata;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dropped and the fields filled before the flag is set and dialog 2 shown.
        audio.removeDialog(3);
        Audio160735.onTrackInfoFetched(audio, item, metadata);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio160735 audio;
    final AudioItem item;
    final IcecastMetadata metadata;
}
