/*
 * Holds one immutable snapshot of a stream's listener counts, status, bitrate and current title,
 * all set once by the package-private constructor. empty() hands out a single shared instance.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * A stream's Shoutcast status (its 7.html line): status is 1 while a source feeds the stream. The
 * shared empty() instance stands for "no status": a fetch that failed or was skipped.
 */
public class StreamMetadata {
    /**
     * Every count and the status are 0, so the empty instance also reads as no source feeding the
     * stream, and its title is "".
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Only code in this package builds snapshots; every field is final, so a snapshot never
     * changes after construction.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; "" when it gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
