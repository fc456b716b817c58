/*
 * Keeps the tracks in item order and, separately, a play order: in SHUFFLE mode next and previous
 * step through shuffleOrder, a permutation of item indexes, while currentIndex always names an
 * item and never a place in play order. PlaylistBuilder assembles a list from parallel arrays and
 * shuffles it once. PlaylistStore writes a list as JSON, and on load it checks the text with a
 * full trial read before keeping it for the Playlist(store, context) constructor. Enum fields are
 * stored by name, and a null field becomes an absent key.
 */
package com.dalnolix.marshmellonewsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * The list of tracks that the screen shows and AudioService plays, with its current track and its
 * shuffle and repeat modes. It is built from resource arrays by PlaylistBuilder, and saved and
 * loaded as JSON by PlaylistStore.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC is the advance at the end of a track, MANUAL the Next button. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * This is the identity that matches() uses; the title and the other fields play no part in it.
     */
    public String playlistId;
    public String title;
    public String ownerClassName;
    public String audioFolder = "audio";
    public String version;
    public String region;
    public String language;
    /**
     * Milliseconds since the epoch when the builder fills it in because no explicit value was
     * given.
     */
    public long timestamp;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Unlike the shuffle and repeat modes, this has no default and stays null until it is set.
     */
    public UpdateMode updateMode;
    public PlaylistBuilder.BuilderState sourceType;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Holds each item index once; position() and indexAt() translate between play order and item
     * order through it.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    /**
     * Leaves every field at its default; the builder and the store's trial read fill them in.
     */
    Playlist() {
    }

    /** Creates the playlist that the store has loaded. */
    public Playlist(PlaylistStore store, Context context) {
        try {
            // store.json is set only by a successful load, so this reads text that has already
            // passed a full trial read.
            read(store.json);
        } catch (JSONException e) {
            // The checked parse error is rethrown unchecked, so this constructor declares no
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /** Whether the shipped app lets the playlist manager load, expand and save the list. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Called when one list replaces another; nothing is kept between lists. */
    public static void onPlaylistChanged() {
    }

    /** Both are the same list, which is told by its id. */
    public boolean matches(Playlist other) {
        // Because of Objects.equals, two lists that both lack an id also match.
        return other != null && Objects.equals(playlistId, other.playlistId);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The item at i, or null for an invalid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getMediaId(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.mediaId : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check; an out-of-range value makes getCurrentItem return null and makes
     * next() start from the first place in play order.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public boolean isCurrentIndex(int i) {
        // The validity test means -1, the marker for no track, is never current.
        return isValidIndex(i) && i == currentIndex;
    }

    /**
     * Moves to the next track, through shuffleOrder in SHUFFLE mode, and returns its index. An
     * automatic advance stays on the track under ONE_TRACK, and past the last track it wraps only
     * under ALL_TRACKS; otherwise it returns -1 and leaves the current index alone. A manual
     * advance always wraps.
     */
    public int next(AdvanceMode mode) {
        int n = size();
        // An empty list has nothing to move to, in either mode.
        if (n == 0) {
            return -1;
        }
        // Needs a valid current track; with none, the advance falls through and picks the first
        // track in play order.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, position() is -1, so this becomes 0, the first place in play
        // order.
        int pos = position() + 1;
        if (pos >= n) {
            // Example with three tracks in SEQUENTIAL mode and current 2: under OFF an automatic
            // advance reaches pos 3, so -1 is returned and the index stays 2; under ALL_TRACKS pos
            // wraps to 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        }
        // In SHUFFLE mode with order [2, 0, 1] and current 0, position is 1, so pos 2 maps to
        // track 1.
        currentIndex = indexAt(pos);
        return currentIndex;
    }

    /** Moves to the previous track, wrapping from the first to the last, and returns its index. */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        int pos = position() - 1;
        // With no current track pos is -2, so this also lands on the last place in play order.
        currentIndex = indexAt(pos < 0 ? n - 1 : pos);
        return currentIndex;
    }

    /** Makes a new random play order of all item indexes. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses the default random source of Collections.shuffle, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The place of the current track in play order, -1 when there is none. */
    private int position() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order().indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order().get(pos) : pos;
    }

    /** The shuffle order, made again when it does not cover the items. */
    private ArrayList<Integer> order() {
        // A stale order, for example five entries after the items grew to six, is replaced by a
        // fresh shuffle, which also changes the play order of every track.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("playlistId", playlistId);
        o.put("title", title);
        o.put("ownerClassName", ownerClassName);
        o.put("audioFolder", audioFolder);
        o.put("version", version);
        o.put("region", region);
        o.put("language", language);
        o.put("timestamp", timestamp);
        o.put("shuffleMode", name(shuffleMode));
        o.put("repeatMode", name(repeatMode));
        o.put("updateMode", name(updateMode));
        o.put("sourceType", name(sourceType));
        o.put("playerState", name(playerState));
        // Saved as an item index, which keeps its meaning because items are saved in item order.
        o.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject i = new JSONObject();
            i.put("mediaId", item.mediaId);
            i.put("title", item.title);
            i.put("artist", item.artist);
            i.put("album", item.album);
            i.put("year", item.year);
            i.put("description", item.description);
            i.put("type", name(item.type));
            array.put(i);
        }
        o.put("items", array);
        // Saved so that a reloaded list keeps its play order instead of being shuffled again.
        o.put("shuffleOrder", new JSONArray(shuffleOrder));
        return o;
    }

    private void read(JSONObject o) throws JSONException {
        playlistId = string(o, "playlistId");
        title = string(o, "title");
        ownerClassName = string(o, "ownerClassName");
        audioFolder = string(o, "audioFolder");
        version = string(o, "version");
        region = string(o, "region");
        language = string(o, "language");
        // timestamp, currentIndex, items and shuffleOrder are required: getLong, getInt and
        // getJSONArray throw JSONException when the key is missing.
        timestamp = o.getLong("timestamp");
        shuffleMode = value(ShuffleMode.class, o, "shuffleMode");
        repeatMode = value(RepeatMode.class, o, "repeatMode");
        updateMode = value(UpdateMode.class, o, "updateMode");
        sourceType = value(PlaylistBuilder.BuilderState.class, o, "sourceType");
        playerState = value(AudioService.State.class, o, "playerState");
        currentIndex = o.getInt("currentIndex");
        JSONArray array = o.getJSONArray("items");
        // New lists replace the old ones, so reading into a used object keeps nothing from before.
        items = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            JSONObject i = array.getJSONObject(n);
            // The constructor takes mediaId, title, description and type in that order; the other
            // tags are set afterwards.
            AudioItem item = new AudioItem(string(i, "mediaId"), string(i, "title"),
                    string(i, "description"), value(AudioItem.Type.class, i, "type"));
            item.artist = string(i, "artist");
            item.album = string(i, "album");
            item.year = string(i, "year");
            items.add(item);
        }
        array = o.getJSONArray("shuffleOrder");
        shuffleOrder = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            shuffleOrder.add(array.getInt(n));
        }
    }

    /** A null value is left out of the JSON object, and read back as null. */
    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private static String string(JSONObject o, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so either one reads back as
        // null.
        return o.isNull(key) ? null : o.getString(key);
    }

    private static <E extends Enum<E>> E value(Class<E> type, JSONObject o, String key) throws JSONException {
        // Enum.valueOf throws IllegalArgumentException for a name the enum lacks, and load reports
        // that as not a playlist.
        return o.isNull(key) ? null : Enum.valueOf(type, o.getString(key));
    }

    /**
     * Builds a playlist from the four parallel resource arrays of track files, titles,
     * descriptions and types ("asset", "web_file" or "live_stream").
     */
    public static class PlaylistBuilder {

        /**
         * Also serves as the type of Playlist.sourceType, so a built list records a builder state
         * there.
         */
        public enum BuilderState { PENDING, BUILDING, BUILT, CANCELLED, FROM_RESOURCES }

        public String playlistId;
        public String title;
        public String ownerClassName;
        public String audioFolder = "audio";
        public String version;
        public String region;
        public String language;
        public long timestamp;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public BuilderState sourceType;
        /**
         * Volatile so that a cancel made on another thread is seen by the loop and checks here
         * without locking.
         */
        public volatile BuilderState state = BuilderState.PENDING;

        /**
         * Copied into each built playlist, so later setTracks or addTracks calls leave lists
         * already built unchanged.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // The runtime class of the given context, for example an activity subclass, becomes
            // the owner name.
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Replaces the tracks. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // A cancelled builder ends up empty, because the clear happens before the cancel
            // check.
            items.clear();
            return addTracks(files, titles, descs, types);
        }

        /** Appends the tracks; stops early when cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // files sets the count; titles, descs and types must be at least as long, or an
            // ArrayIndexOutOfBoundsException ends the loop.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descs[i],
                        AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
            }
            return this;
        }

        /**
         * Returns the playlist, with the current time as its timestamp when none was set, or null
         * when the builder was cancelled before. A cancel during the build leaves the state
         * CANCELLED.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = BuilderState.BUILDING;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.audioFolder = audioFolder;
            playlist.version = version;
            playlist.region = region;
            playlist.language = language;
            // Zero means unset, so an explicit timestamp of 0 also gets the current time.
            playlist.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceType = sourceType;
            playlist.items = new ArrayList<>(items);
            // Shuffled at once so that shuffleOrder covers exactly these items, even in SEQUENTIAL
            // mode.
            playlist.shuffle();
            // The lock pairs with the synchronized cancel(), so a cancel between the test and the
            // write cannot be overwritten by BUILT; the playlist is still returned in that case.
            synchronized (this) {
                if (state != BuilderState.CANCELLED) {
                    state = BuilderState.BUILT;
                }
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }

    /** Saves and loads a whole playlist as JSON text. */
    public static class PlaylistStore {

        public enum StoreState { LOADING, SAVING, DONE, ERROR, CANCELLED }

        /** The playlist's timestamp, from which its age is computed. */
        public long timestamp;
        /**
         * Null until the first load starts; volatile so that a CANCELLED set from another thread
         * stops the read loop.
         */
        public volatile StoreState state;

        /**
         * Set only by the saving constructor, and write() needs it.
         */
        private Playlist playlist;
        /**
         * The parsed text of the last successful load, which the Playlist(store, context)
         * constructor reads.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /**
         * Reads the file from the app's private files; a missing file throws
         * FileNotFoundException, and a file that is not a playlist sets ERROR and throws
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every read failure, a missing file included, sets ERROR before it is rethrown;
            // try-with-resources closes the stream either way.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // The read happens before the cancel test, so one chunk may be read and then
                // dropped.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = StoreState.ERROR;
                throw e;
            }
            // A cancelled load returns normally, leaving state CANCELLED and keeping json and
            // timestamp from any earlier load.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject o = new JSONObject(out.toString("UTF-8"));
                // A throwaway Playlist parses every field, so a file with a bad enum name or a
                // missing required key is refused before json is replaced.
                new Playlist().read(o);
                json = o;
                timestamp = o.getLong("timestamp");
                state = StoreState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /** Writes the playlist as JSON text. */
        public void write(DataOutputStream out) throws IOException {
            try {
                // The stream is neither flushed nor closed here; the caller owns it.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }
    }
}
