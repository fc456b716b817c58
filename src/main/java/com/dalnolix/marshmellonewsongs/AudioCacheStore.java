/*
 * Describes the per-track record store that AudioCacheMap implements. Query methods look records
 * up by URI, setters each write one field, and the setters that change status also tell the
 * registered StatusListener.
 */
package com.dalnolix.marshmellonewsongs;

import com.dalnolix.marshmellonewsongs.CacheItem.CacheStatus;

/**
 * The cache records, keyed by the track's URI. Readers of unknown keys get neutral values; setters
 * create the record when it is missing.
 */
public interface AudioCacheStore {

    /** Told of every setStatus and of setValue with a status. */
    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }

    CacheItem getItem(String key);

    /** The folder the downloaded files go to. */
    String getCacheDirectory();

    boolean contains(String key);

    boolean isCached(String key);

    CacheStatus getStatus(String key);

    String getPath(String key);

    /** The file name of the recorded path. */
    String getFileName(String key);

    /** A new path in the cache directory for the URI; it is not recorded. */
    String createPath(String key);

    void setPath(String key, String path);

    void setValue(String key, int value);

    void setCached(String key, boolean cached);

    /**
     * Changes value and status together and reports the status, unlike the two-argument setValue,
     * which notifies no one.
     */
    void setValue(String key, int value, CacheStatus status);

    void setStatus(String key, CacheStatus status);

    void setStatusListener(StatusListener listener);
}
