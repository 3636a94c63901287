/*
 * Reports the result of a stream metadata lookup for one item back to Audio160735. A resolved
 * lookup posts the metadata together with the item given at construction. A fetch or parse failure
 * stores the failing URL on the screen.
 */
package com.lannenix.waletsuper;

final class LegacyAudioStreamCallback
    implements StreamListener
{

    LegacyAudioStreamCallback(Audio160735 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResolved(IcecastMetadata icecastmetadata)
    {
        // Uses the captured item, so the result stays tied to the item it was requested for.
        Audio160735.postTrackInfo(audio, item, icecastmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only fetch and parse errors keep the URI in lastBad7Html; other codes are ignored.
        switch(code)
        {
        case MetadataRefreshTask.ERROR_PARSE:
        case MetadataRefreshTask.ERROR_FETCH:
            audio.lastBad7Html = url;
            break;

        default:
            break;
        }
    }

    final Audio160735 audio;
    final AudioItem item;
}
