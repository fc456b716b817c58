/*
 * Runs playlist loading, expansion from string-array resources and saving on an IntentService
 * worker thread, and announces each outcome by broadcast. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the inline expand branch or savePlaylist, and each step records a
 * PlaylistStatus through setStatus into private shared preferences, so the static queries can read
 * progress from any context. The loaded or expanded playlist is kept in a static field that
 * callers and later intents share. Cancellation is applied in onStartCommand on the main thread,
 * setting flags on the store and builder while the worker may still be using them.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268509_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read and
     * change it on the main thread; it holds the store of the most recent load or save.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Builder of the most recent expand, replaced per EXPAND; the main thread calls cancel() on
     * it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * In-memory copy of the last value written by setStatus; onDestroy and the broadcast extras
     * read this rather than the preferences.
     */
    private volatile PlaylistStatus status; // Status is stored in shared prefs
    /**
     * Set only by a CANCEL action and never cleared here, so later loads in the same instance
     * report CANCELLED_LOADING and expands skip building.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance between intents; EXPAND and SAVE take it as
     * input, and successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist; // Retain the current playlist

    public Audio268509_PlaylistManager() {
        super("Audio268509_PlaylistManager");
        // Only the field starts at UNKNOWN; the stored preference is untouched until the first
        // setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    //**********************************************************************************************
    // STATIC STATUS OPERATIONS

    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // Returned when the preferences or the STATUS key are absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            // Stored values come from setStatus via name(), so valueOf maps them back to the same
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, because an expand may end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a following EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio268509_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    //**********************************************************************************************
    // LIFE CYCLE

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent processes intents one at a time, so a queued CANCEL
        // would only run after the current load or expand had finished.
        if ((intent != null) && "com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (playlistStore != null) {
                // Marks the in-flight store cancelled; the worker checks isCancelled on the store
                // after load returns.
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }

            // Requests that the service stop, which leads to onDestroy below.
            this.stopSelf();
        }

        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            // Cancel any playlist still being loaded/saved, unless a save is in progress

            if ((playlistStore != null) && ((playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING) || (playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING))) {
                // Only stores still LOADING or SAVING are changed; DONE or ERROR stores keep their
                // state.
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // Cancel any playlist still being expanded
        if ((playlistBuilder != null) && ((playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING) || (playlistBuilder.state  == Playlist.PlaylistBuilder.BuilderState.BUILDING))) {
            // Only a builder that has not finished is cancelled.
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.LOAD".equals(action)) {
                // Written before any work so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a value of zero or
                // less turns off the age check in loadPlaylist.
                long maxAgeMs = intent.getLongExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation wins over the result, so even a successfully loaded playlist is
                    // dropped and reported as an error.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status stays FRESH, set inside loadPlaylist.
                        Audio268509_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);

                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }

            } else if ("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Needs a prior successful LOAD or setCurrentPlaylist; otherwise the branch ends
                // in ERROR_EXPANDING with no id.
                Playlist currentPlaylist = Audio268509_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;

                String currentPlaylistId = null;

                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.playlistId;

                    // Missing resource-id extras come back as 0.
                    int filesResId = intent.getIntExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveFilename = intent.getStringExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME");
                    // Saves only when the flag is set and the filename is not empty; a null
                    // filename passes here but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = "".equals(saveFilename) ? false : intent.getBooleanExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);

                    } else {
                        Resources res = this.getResources();

                        if (res != null) {
                            this.playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.title);

                            if (playlistBuilder != null) {
                                String[] flist = res.getStringArray(filesResId);
                                String[] tlist = res.getStringArray(titlesResId);
                                String[] dlist = res.getStringArray(descsResId);
                                String[] ttlist = res.getStringArray(typesResId);

                                // Metadata is copied from the current playlist so the expanded one
                                // differs only in its tracks.
                                playlistBuilder.version = currentPlaylist.version;
                                playlistBuilder.region = currentPlaylist.region;
                                playlistBuilder.language = currentPlaylist.language;
                                playlistBuilder.timestamp = currentPlaylist.timestamp;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, types.
                                playlist = this.playlistBuilder.addTracks(flist, tlist, dlist, ttlist).build();
                            }
                        }
                    }

                    // A builder cancelled during the build overrides any playlist it returned.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one and is broadcast before
                        // the optional save, so receivers get it even if the save then fails.
                        Audio268509_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        sendBroadcast(broadcast);

                        if (save) {
                            // Runs on the same worker thread; the status moves on from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING.
                            this.savePlaylist(playlist, saveFilename);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
                this.savePlaylist(Audio268509_PlaylistManager.getCurrentPlaylist(), filename);

            } else if ("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Operations

    // Load playlist
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        // A fresh store per load, published in the field so onStartCommand can cancel this one.
        this.playlistStore = new Playlist.PlaylistStore();

        if (this.playlistStore != null) {
            try {
                // Taken before the read, so the age is measured from the start of the load.
                long currentTime = System.currentTimeMillis();

                this.playlistStore.load(this, filename);

                // For a cancelled or errored store the playlist stays null and no freshness status
                // is written.
                if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.ERROR) {
                    long playlistAgeMs = currentTime - playlistStore.timestamp;

                    // With maxAgeMs 86,400,000 and a store timestamp one hour old, the age is
                    // 3,600,000, so FRESH; a timestamp in the future gives a negative age and
                    // STALE, while maxAgeMs 0 accepts any age.
                    if ((maxAgeMs <= 0) || ((playlistAgeMs >= 0) && (playlistAgeMs <= maxAgeMs))) {
                        playlist = new Playlist(this.playlistStore, this);
                        this.setStatus(PlaylistStatus.FRESH);

                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // Any null playlist or null or empty filename skips to the ERROR_SAVING report at the end.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Published in the field so onStartCommand can reach it; onDestroy leaves it alone
            // because the status is now SAVING.
            this.playlistStore = new Playlist.PlaylistStore(playlist);

            Playlist.PlaylistStore store = this.playlistStore;
            try {
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.SAVING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                        store.write(dos);
                        // DONE is set only after write returns; the finally block flushes and
                        // closes whether or not the write threw.
                        store.state = Playlist.PlaylistStore.StoreState.DONE;

                    } catch (IOException e) {
                        store.state = Playlist.PlaylistStore.StoreState.ERROR;
                        // Rethrown to the outer catch, which prints it and falls through to the
                        // ERROR_SAVING broadcast.
                        throw e;

                    } finally {
                        if (dos != null) {
                            try {
                                // The nested finally closes the stream even if flush throws; an
                                // exception from either also reaches the outer catch.
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    this.setStatus(PlaylistStatus.SAVED);

                    // Broadcast playlist saved if applicable
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                // Returning here skips the error report below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so getStoredStatus called afterwards sees the new
                // value; blocking is acceptable on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    // Broadcast a playlist error
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always set; filename and playlist id are added only when non-null.
        broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME", filename);
        }

        if (id != null) {
            broadcast.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(broadcast);
    }

}
