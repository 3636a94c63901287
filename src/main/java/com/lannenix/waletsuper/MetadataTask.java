/*
 * Reads title, artist, album, year, duration and genre from an asset's slice of a file descriptor
 * off the main thread. On the main thread it hands the resulting TrackInfo to a listener. Any read
 * failure yields empty info rather than an exception. Cancelling drops the listener, so a
 * cancelled task delivers nothing.
 */
package com.lannenix.waletsuper;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file in the background.
 */
public final class MetadataTask extends AsyncTask
implements TrackInfoTask {
    
    /**
     * Not final because onCancelled nulls it.
     */
    private TrackInfoListener listener;

    public MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is read, so callers must pass at least one.
     */
    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
        // A null descriptor gives empty info without creating a retriever.
        if (params[0] == null) return TrackInfo.empty();
        MediaMetadataRetriever extractor = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own region of the shared descriptor.
            extractor.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            // Falls back to the album artist when no artist is set.
            return new TrackInfoBuilder().title(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                                         .artist((extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ? extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                                         .album(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                                         .year(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                                         .duration(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                                         .genre(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                                         .build();
        } catch (IllegalArgumentException iae) {
            // Both catches only print, so any failure falls through to the empty result after
            // release.
            iae.printStackTrace();
        } catch (RuntimeException error) {
            error.printStackTrace();
        } finally {
            // Release sits in finally so the retriever is freed on success and on failure; a
            // release error is printed, not rethrown.
            try {
                extractor.release();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached only after an exception in the try block.
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The cast needs the argument array itself to be an AssetFileDescriptor array.
        return extractMetadata((AssetFileDescriptor[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackInfo info = (TrackInfo) result;
        // Both checks are needed: a cancelled task or a dropped listener must not reach the owner.
        if (!isCancelled() && listener != null) {
            listener.onInfoLoaded(info);
        }
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener keeps a cancelled task from calling back into the activity.
        listener = null;
    }
}
