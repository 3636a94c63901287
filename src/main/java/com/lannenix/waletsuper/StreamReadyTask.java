package com.lannenix.waletsuper;

final class StreamReadyTask
    implements Runnable
{

    StreamReadyTask(Audio160735 audio, AudioItem audioitem, IcecastMetadata icecastmetadata)
    {
        this.audio = audio;
        item = audioitem;
        stream = icecastmetadata;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dropped and the fields filled before the flag is set and dialog 2 shown.
        // access$4100 runs last, with the item key.
        audio.removeDialog(3);
        Audio160735.access$3200(audio, item, stream);
        Audio160735.access$4600(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio160735.access$4100(audio, item.getKey());
    }

    final Audio160735 audio;
    final AudioItem item;
    final IcecastMetadata stream;
}
