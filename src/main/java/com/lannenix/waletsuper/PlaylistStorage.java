package com.lannenix.waletsuper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as a JSON file in the app's files dir and loads it back. load() parses the file
 * and notes its last-modified time in {@link #timestamp}; read() then hands out the playlist.
 * {@link #state} may be set to CANCELLED from another thread, and nothing here overwrites that.
 */
public class PlaylistStorage {
    volatile StorageState state = StorageState.IDLE;
    /** The file's last-modified time in ms, set by load() and save(). */
    long timestamp = 0L;
    private Playlist playlist = null;

    public PlaylistStorage() {
    }

    public PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    /** @throws java.io.FileNotFoundException when the file does not exist. */
    public void load(Context context, String filename) throws IOException {
        setState(StorageState.LOADING);
        final File file = new File(context.getFilesDir(), filename);
        try {
            final StringBuilder text = new StringBuilder();
            final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                final char[] buffer = new char[4096];
                for(int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            }
            finally {
                reader.close();
            }
            playlist = fromJson(new JSONObject(text.toString()));
            timestamp = file.lastModified();
            setState(StorageState.LOADED);
        }
        catch (final IOException x) {
            setState(StorageState.FAILED);
            throw x;
        }
        catch (final JSONException | IllegalArgumentException x) {
            // Not JSON, or a track type that is not a TrackType name.
            setState(StorageState.FAILED);
            throw new IOException(x);
        }
    }

    /** The playlist that load() read, or the one given to the constructor. */
    public Playlist read(Context context) {
        setState(StorageState.DONE);
        return playlist;
    }

    public void save(Context context, String filename) throws IOException {
        setState(StorageState.SAVING);
        final File file = new File(context.getFilesDir(), filename);
        try {
            final Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(toJson(playlist).toString());
            }
            finally {
                writer.close();
            }
            timestamp = file.lastModified();
            setState(StorageState.DONE);
        }
        catch (final IOException x) {
            setState(StorageState.FAILED);
            throw x;
        }
        catch (final JSONException x) {
            setState(StorageState.FAILED);
            throw new IOException(x);
        }
    }

    /** Loading or saving the file right now. */
    public boolean isRunning() { return state == StorageState.LOADING || state == StorageState.SAVING; }

    /** Loaded, and waiting for read(). */
    public boolean isInProgress() { return state == StorageState.LOADED; }

    public boolean isCancelled() { return state == StorageState.CANCELLED; }

    public boolean isFailed() { return state == StorageState.FAILED; }

    private void setState(StorageState new_state) {
        if(state != StorageState.CANCELLED) {
            state = new_state;
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        final JSONArray tracks = new JSONArray();
        for(AudioItem item : playlist.getTracks()) {
            tracks.put(new JSONObject()
                    .put("uri", item.getUri())
                    .put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("type", item.getType().name())
                    .put("artist", item.getArtist())
                    .put("album", item.getAlbum())
                    .put("year", item.getYear()));
        }
        // A null value leaves its key out.
        return new JSONObject()
                .put("id", playlist.id)
                .put("name", playlist.name)
                .put("title", playlist.title)
                .put("description", playlist.description)
                .put("type", playlist.type)
                .put("origin", (playlist.origin == null) ? null : playlist.origin.name())
                .put("ownerClass", playlist.ownerClass)
                .put("currentIndex", playlist.getCurrentIndex())
                .put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        final JSONArray tracks = json.getJSONArray("tracks");
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for(int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            items.add(new AudioItem(track.getString("uri"), track.optString("title")
                    , track.optString("description"), TrackType.valueOf(track.getString("type"))
                    , track.optString("artist"), track.optString("album"), track.optString("year")));
        }
        final Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null)
                , json.optString("title", null), json.optString("description", null), json.optString("type", null)
                , json.has("origin") ? PlaylistOrigin.valueOf(json.getString("origin")) : null
                , json.optString("ownerClass", null), items);
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }
}
