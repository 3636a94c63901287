package com.lannenix.waletsuper;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with a current track, a play order and a repeat mode. The current index is
 * a list index, -1 when there is none; the play order is a permutation of the list indexes.
 */
public class Playlist {
    final String id;
    final String name;
    final String title;
    final String description;
    final String type;
    final PlaylistOrigin origin;
    final String ownerClass;
    private final List<AudioItem> items;
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playerState = PlaybackState.Stopped;

    Playlist(String id, String name, String title, String description, String type
            , PlaylistOrigin origin, String ownerClass, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.type = type;
        this.origin = origin;
        this.ownerClass = ownerClass;
        this.items = new ArrayList<AudioItem>(items);
        for(int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * A playlist is expandable when its arrays describe at least one track, with one type for each
     * file; the playlist manager then builds it from them and saves it.
     */
    public static boolean isExpandable(Context context, int types_id, int files_id) {
        try {
            final Resources res = context.getResources();
            final int count = res.getStringArray(files_id).length;
            return count > 0 && count == res.getStringArray(types_id).length;
        }
        catch (final Resources.NotFoundException x) {
            return false;
        }
    }

    /** Comparisons keep no state between calls, so there is nothing to reset. */
    public static void resetComparison() {
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getType() { return type; }

    /** The tracks in list order, as a copy. */
    public List<AudioItem> getTracks() { return new ArrayList<AudioItem>(items); }

    /** The part of the name before the first '/', or "" when the name has none. */
    public String getFolder() {
        final int slash = (name == null) ? -1 : name.indexOf('/');
        return (slash < 0) ? "" : name.substring(0, slash);
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    /** The item at a list index, or null for an invalid index. */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getTrackKey(int index) { return getItem(index).getUri(); }

    /** The list index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i) == item) { return i; }
        }
        return -1;
    }

    /** The list index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).getUri().equals(uri)) { return i; }
        }
        return -1;
    }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) { currentIndex = index; }

    public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /** SHUFFLE shuffles the play order; SEQUENTIAL restores the list order. */
    public void setPlayOrder(PlayOrder play_order) {
        playOrder = play_order;
        if(play_order == PlayOrder.SHUFFLE) {
            shuffle();
        }
        else {
            Collections.sort(order);
        }
    }

    public PlayOrder getPlayOrder() { return playOrder; }

    public void shuffle() { Collections.shuffle(order); }

    public void setRepeatMode(RepeatMode repeat_mode) { repeatMode = repeat_mode; }

    public RepeatMode getRepeatMode() { return repeatMode; }

    public void setPlaybackState(PlaybackState state) { playerState = state; }

    public PlaybackState getPlayerState() { return playerState; }

    /**
     * Moves to the next track in play order. A MANUAL move wraps past the last track to the first.
     * A COMPLETED track follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps and OFF ends
     * with no current track after the last one.
     */
    public void moveToNext(AdvanceReason reason) {
        if(order.isEmpty()) { return; }
        if(reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) { return; }
        final int position = order.indexOf(currentIndex);
        if(position == order.size() - 1 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
            currentIndex = -1;
        }
        else {
            currentIndex = order.get((position + 1) % order.size());
        }
    }

    /** Moves to the previous track in play order, wrapping before the first to the last. */
    public void moveToPrevious() {
        if(order.isEmpty()) { return; }
        final int position = order.indexOf(currentIndex);
        currentIndex = order.get((position <= 0) ? order.size() - 1 : position - 1);
    }

    /** The other playlist is the same playlist: it has the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The other playlist is this very instance. */
    public boolean isSame(Playlist other) { return other == this; }

    /** The other is the same playlist, playing its tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return isSamePlaylist(other) && order.equals(other.order);
    }
}
