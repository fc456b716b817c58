/*
 * Holds a track's identity and display text, and travels between components as a Parcelable.
 * Identity has two strengths: equals and hashCode compare every field, while isSameTrack compares
 * only the media ids, trimmed and ignoring case. The type decides how the id is used, as an asset
 * name or as a URL, and whether the track may be cached.
 */
package com.dalnolix.marshmellonewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The mediaId is a file name under the playlist's asset folder for an
 * ASSET, and a URL for a WEB_FILE or a LIVE_STREAM. Artist, album and year are only filled in by
 * the track info tasks.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the resource strings are the lower case names. */
    public enum Type {
        ASSET, WEB_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String mediaId;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /**
     * This may be null, in which case isAsset, isWebLink and isCacheable all return false.
     */
    public Type type;

    public AudioItem() {
    }

    public AudioItem(String mediaId, String title, String description, Type type) {
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item with no fields set. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Trims the id; a null id gives "". */
    public static String normalizeMediaId(String id) {
        return id == null ? "" : id.trim();
    }

    /** Both items exist and their normalized media ids are equal, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // For example, " Song.MP3" and "song.mp3" count as the same track though equals is false,
        // and two items with null ids both normalize to "" and match.
        return a != null && b != null
                && normalizeMediaId(a.mediaId).equalsIgnoreCase(normalizeMediaId(b.mediaId));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The media id is a URL. */
    public boolean isWebLink() {
        return type == Type.WEB_FILE || type == Type.LIVE_STREAM;
    }

    /** Only web files can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == Type.WEB_FILE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares all seven fields with null-safe equality, so items that share an id but differ
        // in title or artist are unequal; hashCode below hashes the same fields to stay consistent
        // with it.
        return Objects.equals(mediaId, other.mediaId) && Objects.equals(title, other.title)
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
                && Objects.equals(year, other.year) && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaId, title, artist, album, year, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order createFromParcel reads them; a null type is sent as a
        // null string and read back as null.
        dest.writeString(mediaId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.mediaId = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // Type.valueOf needs the exact constant name, which writeToParcel produces with
            // name().
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
