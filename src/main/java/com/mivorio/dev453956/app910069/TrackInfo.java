package com.mivorio.dev453956.app910069;

/**
 * Metadata found for one track by the info tasks. The counters are the values of a SHOUTcast
 * status page (see AudioStreamInfoTask); for files only the title and the bitrate are filled.
 */
public class TrackInfo {

    /**
     * A single shared instance: callers test for it with ==, so a new TrackInfo("") is not the
     * marker.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    public int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String title;

    public TrackInfo(String title) {
        // A null title becomes "", which keeps the never-null promise of getTitle.
        this.title = title != null ? title : "";
    }

    /** The "nothing found" marker, compared by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the source named no title. */
    public String getTitle() {
        return title;
    }
}
