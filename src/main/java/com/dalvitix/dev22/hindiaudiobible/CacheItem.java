/*
 * Holds a track's cache entry as plain public fields that callers read and change directly; the
 * enum lists every state a track can be put in.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * One track's entry in an AudioCacheMap: its state, the name of its kept copy inside the map's
 * folder (AudioCacheService.getFilePath turns it into a path), whether that copy is kept, and the
 * saved playback progress.
 */
public final class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * One shared instance: every call to empty() returns this same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean cached;
    public int progress;

    /** The entry of a track the map does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
