package com.lannenix.waletsuper;

/**
 * The statistics a stream's server reports on its 7.html page.
 */
public final class IcecastMetadata {

    private static final IcecastMetadata EMPTY = new IcecastMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;

    private final int status;

    private final int peakListeners;

    private final int maxListeners;

    private final int uniqueListeners;

    private final int bitrate;

    private final String streamTitle;

    IcecastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one instance that stands for "no statistics"; callers compare it by reference.
     */
    public static IcecastMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * 0 while the server has no source (offline), 1 while it is on air.
     */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
