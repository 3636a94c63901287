/*
 * Collects a track's tags through chained setters that each return this builder, then build()
 * passes them to TrackInfo's package-private constructor. A setter called again replaces its
 * earlier value, and each build() call makes a new TrackInfo from the fields as they stand.
 */
package com.lannenix.waletsuper;

/**
 * Collects the tags of a track; a tag that is not set stays null.
 */
public final class TrackInfoBuilder {

    private String title;

    private String artist;

    private String album;

    private String year;

    private String duration;

    private String genre;

    public TrackInfoBuilder title(String title) {
        this.title = title;
        return this;
    }

    public TrackInfoBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    public TrackInfoBuilder album(String album) {
        this.album = album;
        return this;
    }

    public TrackInfoBuilder year(String year) {
        this.year = year;
        return this;
    }

    public TrackInfoBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    public TrackInfoBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Tags that were never set reach TrackInfo as null. The result is always a new object, so it
     * is never the shared TrackInfo.empty() instance that callers compare by reference.
     */
    public TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
