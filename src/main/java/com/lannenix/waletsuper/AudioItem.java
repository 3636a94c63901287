package com.lannenix.waletsuper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is the track's key: for an ASSET the bare file name inside the
 * playlist's folder, otherwise an http(s) URL. Parcelable only, so that putExtra is not ambiguous.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    private final String artist;
    private final String album;
    private final String year;

    AudioItem(String uri, String title, String description, TrackType type
            , String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** An item with an empty URI, which no track of a playlist has. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET, "", "", "");
    }

    /** True when both are null or both stand for the same track. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public String getUri() { return uri; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public TrackType getType() { return type; }

    public String getArtist() { return artist; }

    public String getAlbum() { return album; }

    public String getYear() { return year; }

    /** The URI can be handed to others: it is a web address, not an asset name. */
    public boolean isShareableUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset() { return type == TrackType.ASSET; }

    /** A downloadable remote file; live streams and assets are not cached. */
    public boolean isCacheable() { return type == TrackType.REMOTE; }

    /** Same track: the URIs are equal. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString()
                    , TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
