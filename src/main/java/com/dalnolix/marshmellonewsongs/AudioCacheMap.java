/*
 * Records per-URI download state (cached flag, status, path and an int value) and carries it in
 * two serial forms: a DataOutputStream format that AudioCacheSaver writes and AudioCacheLoader
 * reads, and a Parcel form that carries the map inside intents. Every access to items holds the
 * object lock, and status changes are reported to one StatusListener after the lock is released.
 * Readers never create records; setters do, through entry.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.ActivityThread;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalnolix.marshmellonewsongs.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache store: a map of CacheItem by URI. It is synchronized, because the screen's
 * TrackStateTask works on it from a worker thread. write and read are the cache file's format.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so write and writeToParcel emit records in the order their keys
     * were first set, and read rebuilds the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * It is volatile so that a listener set on one thread is seen by notifyStatus on another
     * without taking the lock.
     */
    private volatile StatusListener listener;

    public AudioCacheMap() {
    }

    /** The record for the key, created when missing. A null key gets a record that is not kept. */
    private synchronized CacheItem entry(String key) {

        if (key == null) {
            return new CacheItem();
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {

        CacheItem item = items.get(key);
        // An unknown key returns CacheItem.empty() and adds nothing, so a lookup never grows the
        // map; contains is how a caller tells a missing record from a stored one.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's external music folder, sub-folder "cache": no storage permission needed. */
    @Override
    public String getCacheDirectory() {

        File music = ActivityThread.currentApplication().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(music, "cache").getPath();
    }

    @Override
    public synchronized boolean contains(String key) {

        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {

        return getItem(key).isCached;
    }

    @Override
    public CacheStatus getStatus(String key) {

        return getItem(key).status;
    }

    @Override
    public String getPath(String key) {

        return getItem(key).path;
    }

    @Override
    public String getFileName(String key) {

        return new File(getPath(key)).getName();
    }

    /**
     * The URI's hash, then its last path segment with anything but letters, digits, dot, dash and
     * underscore replaced, so the extension is kept.
     */
    @Override
    public String createPath(String key) {

        // For example, key "songs/My Song.mp3?id=7" loses "?id=7", keeps "My Song.mp3" and becomes
        // "My_Song.mp3", prefixed by the key's hashCode in hex. A negative hash prints as eight
        // hex digits with no sign, and a key ending in a slash leaves an empty name, giving just
        // the hash and an underscore.
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    @Override
    public synchronized void setPath(String key, String path) {

        entry(key).path = path;
    }

    @Override
    public synchronized void setValue(String key, int value) {

        entry(key).value = value;
    }

    @Override
    public synchronized void setCached(String key, boolean cached) {

        entry(key).isCached = cached;
    }

    @Override
    public void setValue(String key, int value, CacheStatus status) {

        // Value and status change under one lock, so no reader sees one of them updated without
        // the other.
        synchronized (this) {
            CacheItem item = entry(key);
            item.value = value;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheStatus status) {

        synchronized (this) {
            entry(key).status = status;
        }
        notifyStatus(key, status);
    }

    @Override
    public void setStatusListener(StatusListener listener) {

        this.listener = listener;
    }

    /** Called outside the lock, so the listener may use the map from any thread. */
    private void notifyStatus(String key, CacheStatus status) {

        StatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(key, status);
        }
    }

    /** Writes every record: the count, then key, cached flag, status name, path and value. */
    public synchronized void write(DataOutputStream out) throws IOException {

        // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535 encoded
        // bytes, so one overlong path fails the whole write.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.isCached);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeInt(item.value);
        }
    }

    /** Reads what write wrote into a new map. */
    public static AudioCacheMap read(DataInputStream in) throws IOException {

        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no records. A key that appears twice reuses the record
        // from entry, so its later fields win.
        for (int i = in.readInt(); i > 0; --i) {
            CacheItem item = map.entry(in.readUTF());
            item.isCached = in.readBoolean();
            try {
                // A status name that the enum does not have becomes an IOException, which
                // AudioCacheLoader reports as ERROR.
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.path = in.readUTF();
            item.value = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {

        // The field order here must match createFromParcel below exactly, because a Parcel holds
        // no field names; the cached flag travels as 1 or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeInt(item.isCached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.value);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {

            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; --i) {
                CacheItem item = map.entry(in.readString());
                item.isCached = in.readInt() != 0;
                item.status = CacheStatus.valueOf(in.readString());
                item.path = in.readString();
                item.value = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {

            return new AudioCacheMap[size];
        }
    };
}
