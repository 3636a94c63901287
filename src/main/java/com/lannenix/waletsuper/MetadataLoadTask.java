/*
 * Reads the title, artist, album, year, duration and genre of a media URI with
 * MediaMetadataRetriever on a background thread. It then hands the resulting TrackInfo to its
 * TrackInfoListener on the main thread. Cancelling clears the listener, so a late result reaches
 * no one.
 */
package com.lannenix.waletsuper;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URI in the background.
 */
public final class MetadataLoadTask extends AsyncTask<String, Void, TrackInfo>
implements TrackInfoTask {

    /**
     * Not final, because onCancelled nulls it.
     */
    private TrackInfoListener listener;

    public MetadataLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first URI is read; failures yield empty info, as in MetadataTask.
     */
    @Override
    protected final TrackInfo doInBackground(String... params) {
        // A new retriever is made for each run and released in the finally block, whether
        // extraction succeeds or throws.
        MediaMetadataRetriever extractor = new MediaMetadataRetriever();
        try {
            // A source that can't be opened throws a RuntimeException here, which lands in the
            // catch below.
            extractor.setDataSource(params[0], new HashMap<String, String>());
            // Falls back to the album artist when no artist is set.
            String artist = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // extractMetadata gives null for a missing tag, so the builder may receive nulls for
            // any field.
            return new TrackInfoBuilder().title(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                                         .artist((artist != null) ? artist : extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                                         .album(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                                         .year(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                                         .duration(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                                         .genre(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                                         .build();
        } catch (RuntimeException error) {
            // The error is only logged. Control then falls through to release and returns empty
            // info.
            error.printStackTrace();
        } finally {
            try {
                // release declares IOException, so it is caught here and only logged.
                extractor.release();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached only after a caught RuntimeException, because a successful build returns inside
        // the try.
        return TrackInfo.empty();
    }

    @Override
    protected final void onPostExecute(TrackInfo result) {
        // A cancelled task delivers nothing.
        if (!isCancelled() && listener != null) {
            listener.onInfoLoaded(result);
        }
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener also frees the reference to it once the task is cancelled.
        listener = null;
    }
}
