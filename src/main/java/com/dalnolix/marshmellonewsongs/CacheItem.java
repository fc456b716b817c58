/*
 * Holds the mutable cache record for one key; a new record starts uncached with status NONE, an
 * empty path and value 0, and empty() always returns the same single instance.
 */
package com.dalnolix.marshmellonewsongs;

/**
 * One cache record: whether the file is on disk, its download or playback status, its path and a
 * free int value (the playback position).
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean isCached;
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int value;

    private static final CacheItem EMPTY = new CacheItem();

    /** The shared record returned for unknown keys; read it, never change it. */
    public static CacheItem empty() {

        return EMPTY;
    }
}
