/*
 * Holds one snapshot of a stream's listener counts, bitrate and title. The counts are public
 * mutable fields filled in after construction, while the title is fixed at construction.
 */
package com.dalnolix.marshmellonewsongs;

/**
 * Status of a Shoutcast stream, as read from its 7.html page by CacheInfoTask. A non-zero
 * streamStatus means the stream is online.
 */
public class TrackInfo {

    /**
     * Every caller of empty() gets this same object, so its public fields must not be written.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackInfo(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The title of the song now playing, or "" when the server gave none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * One shared instance standing for "the server answered, but with nothing usable".
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
