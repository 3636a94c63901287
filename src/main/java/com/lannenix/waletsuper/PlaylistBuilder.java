package com.lannenix.waletsuper;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Playlist}; each setter returns the builder. The playlist managers use it as their
 * expander: begin() takes the tracks the playlist already has, the three addField calls give its
 * title, description and type in that order, and setTracks adds one track per file of the arrays.
 * cancel() may be called from another thread; a cancelled builder adds no more tracks and builds
 * nothing.
 */
public class PlaylistBuilder {
    private String id = null;
    private String name = null;
    private PlaylistOrigin origin = null;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClass = null;
    private final List<String> fields = new ArrayList<String>();
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    private volatile boolean started = false;
    private volatile boolean finished = false;
    private volatile boolean cancelled = false;

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The name also serves as the playlist's id. */
    public PlaylistBuilder setName(String name) {
        this.id = name;
        this.name = name;
        return this;
    }

    public PlaylistBuilder setOrigin(PlaylistOrigin origin) {
        this.origin = origin;
        return this;
    }

    public PlaylistBuilder setPlayOrder(PlayOrder play_order) {
        playOrder = play_order;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeat_mode) {
        repeatMode = repeat_mode;
        return this;
    }

    public PlaylistBuilder setOwnerClass(String owner_class) {
        ownerClass = owner_class;
        return this;
    }

    /** Adds the tracks described by the four string-array resources. */
    public PlaylistBuilder setTracks(Context context, int files_id, int titles_id
            , int descriptions_id, int types_id) {
        final Resources res = context.getResources();
        return setTracks(res.getStringArray(files_id), res.getStringArray(titles_id)
                , res.getStringArray(descriptions_id), res.getStringArray(types_id));
    }

    public PlaylistBuilder begin(List<AudioItem> existing) {
        started = true;
        tracks.addAll(existing);
        return this;
    }

    public PlaylistBuilder addField(String value) {
        fields.add(value);
        return this;
    }

    /**
     * Adds one track for each file that has a type, a TrackType name. A missing title or
     * description is empty.
     */
    public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        started = true;
        final int count = Math.min(files.length, types.length);
        for(int i = 0; i < count && !cancelled; i++) {
            tracks.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : ""
                    , (i < descriptions.length) ? descriptions[i] : "", TrackType.valueOf(types[i]), "", "", ""));
        }
        return this;
    }

    /** The playlist, or null when the builder was cancelled. */
    public Playlist build() {
        if(cancelled) { return null; }
        final Playlist playlist = new Playlist(id, name, field(0), field(1), field(2), origin, ownerClass, tracks);
        playlist.setPlayOrder(playOrder);
        playlist.setRepeatMode(repeatMode);
        finished = true;
        return playlist;
    }

    private String field(int index) { return (index < fields.size()) ? fields.get(index) : null; }

    /** Created, and neither started nor cancelled yet. */
    public boolean isWaiting() { return !started && !cancelled; }

    /** Adding tracks or building, and not cancelled. */
    public boolean isBuilding() { return started && !finished && !cancelled; }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
