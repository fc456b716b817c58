/*
 * Keeps an audio cache store that maps each source URI to a cached item with a local path, a
 * status and a cached flag, and serves it to bound clients and to start-command intents that save,
 * load, download or delete. Downloads, saves and loads are handed to other services with
 * startService. Their results come back as broadcasts, caught by three inner receivers registered
 * in onCreate, which update the store and send this app's own broadcasts. Status changes made
 * through the store reach a STATUS_CHANGE broadcast and an optional outside listener. The fields
 * saveFileName and loadFileName hold back repeat runs of the same file, and pendingLoadFileName
 * holds back a load of the file being saved until that save ends. onDestroy unregisters the
 * receivers, starts a save to the last loaded file, and drops the store.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dalnolix.marshmellonewsongs.CacheItem.CacheStatus;
import com.dalnolix.marshmellonewsongs.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method is passed on to the current store in the cache field, with a
 * fallback value or no action once that field is null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    @Override
    public IBinder onBind(Intent intent) {

        // A new LocalBinder is built around this instance on each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks Android to call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // The map made by the field initializer is kept, so only a null store or the shared EMPTY
        // instance is replaced here, and the listener below never lands on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The same listener wiring is repeated when a loaded map replaces the store, so a change
        // to one must be made to the other.
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheStatus status) {
                broadcastStatus(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });
        // Each receiver is registered only while its field is null, and onDestroy sets the field
        // back to null after unregistering it, so registration happens once per create.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.ERROR");
            // Android matches an intent to a filter only if the filter has every category the
            // intent carries, so intents with CATEGORY_DEFAULT need it listed here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnolix.marshmellonewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalnolix.marshmellonewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalnolix.marshmellonewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, filter);
                // The save tracking is reset only when the receiver is newly registered, so no
                // stale name blocks the first save.
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, filter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * The three-argument registerReceiver with a RECEIVER_NOT_EXPORTED flag exists only from API
     * 33 (TIRAMISU); with that flag the receiver does not get broadcasts from other apps. Older
     * versions use the two-argument form.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saveFileName here, before the startSave call below, means startSave's
            // repeat check cannot skip the final save, even if a save of the same file was
            // running.
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // Saves to the file last loaded. If nothing was loaded, cacheFileName is "" and startSave
        // returns at once. The receivers are gone by now, so no result of this save reaches this
        // service.
        startSave(cacheFileName);
        if (cache != null) {
            // The listener is removed so the store no longer calls back into this destroyed
            // service.
            cache.setStatusListener(null);
        }
        // From here on every delegate method below returns its fallback value.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // START and SET_ITEM need no work here
        if ("com.dalnolix.marshmellonewsongs.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name. The
                // LOAD_CACHE branch uses the same rule.
                filename = "com.dalnolix.marshmellonewsongs_cache.dat";
            }
            startSave(filename);
        } else if ("com.dalnolix.marshmellonewsongs.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.dalnolix.marshmellonewsongs_cache.dat";
            }
            startLoad(filename);
        } else if ("com.dalnolix.marshmellonewsongs.AudioCache.action.DOWNLOAD".equals(action)) {
            String url = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalnolix.marshmellonewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalnolix.marshmellonewsongs.extra.AUTOPLAY", false);
            // A missing FROM_URI extra gives null, which download rejects by returning false. The
            // result is not used here.
            download(url, overwrite, autoplay);
        } else if ("com.dalnolix.marshmellonewsongs.AudioCache.action.DELETE".equals(action)) {
            String url = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI");
            delete(url);
        }
        // With START_NOT_STICKY, Android does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the file is already cached and on disk (after an ALREADY_IN_CACHE
     * broadcast) or when a download was handed to FileDownloader. Returns false when there is no
     * store, the URI is null or empty, or NetworkUtil reports no network. A true result means the
     * download was queued, not finished.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With overwrite true the cache check is skipped and the file is fetched again.
        if (!overwrite && cache.isCached(fromUri)) {
            String file = cache.getPath(fromUri);
            File cacheFile = new File(file);
            // If the entry is flagged as cached but its file is missing on disk, control falls
            // through to a fresh download.
            if (cacheFile.exists()) {
                cache.setStatus(fromUri, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalnolix.marshmellonewsongs.extra.TO_PATH", file);
                intent.putExtra("com.dalnolix.marshmellonewsongs.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The network check comes after the cache check, so a cached file is still reported while
        // offline.
        if (!NetworkUtil.isAvailable()) {
            return false;
        }
        // QUEUED is the first status. FileDownloaderReceiver later moves it to DOWNLOADING,
        // DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(fromUri, CacheStatus.QUEUED);
        // Creates the cache directory if it does not exist. The result of mkdirs is not checked.
        new File(cache.getCacheDirectory()).mkdirs();
        String toUri = cache.createPath(fromUri);
        // The new path is stored before the service starts, and the TO_PATH extra below is read
        // back from the store.
        cache.setPath(fromUri, toUri);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.OVERWRITE", false);
        ArrayList<String> badTypes = new ArrayList<String>();
        badTypes.add("text/html");
        intent.putStringArrayListExtra("com.dalnolix.marshmellonewsongs.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        startService(intent);
        return true;
    }

    /**
     * Returns false when there is no store, the URI is empty, NetworkUtil reports no network, or
     * the entry is not flagged as cached. Otherwise it returns true, even when the file is deleted
     * later on another thread.
     */
    public final boolean delete(final String fromUri) {

        if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtil.isAvailable()
                || !cache.isCached(fromUri)) {
            return false;
        }
        final String toPath = cache.getPath(fromUri);
        // With no stored path there is nothing on disk to remove, so it returns true and leaves
        // the entry unchanged.
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }
        File file = new File(toPath);
        if (file.exists()) {
            // The callback runs after DeleteFileTask finishes. On success it clears the cached
            // flag, sets READY and broadcasts DELETED. On failure it broadcasts an error whose
            // message is the formatted string resource with the path.
            final DeleteCallback callback = new DeleteCallback() {
                @Override
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        // After onDestroy there is no store left to reset.
                        if (cache != null) {
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheStatus.READY);
                        }
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        String error = getString(R.string.unable_to_delete_file, toPath);
                        broadcastError(fromUri, error);
                    }
                }
            };
            new DeleteFileTask(callback).execute(toPath);
            return true;
        } else {
            cache.setCached(fromUri, false);
            cache.setStatus(fromUri, CacheStatus.READY);
            return true;
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {

        // This and the getters below return a fallback (the empty item, "", false or NONE) when
        // onDestroy has dropped the store. The setters below do nothing in that case.
        if (cache == null) {
            return CacheItem.empty();
        }
        return cache.getItem(fromUri);
    }

    @Override
    public final String getCacheDirectory() {

        if (cache == null) {
            return "";
        }
        return cache.getCacheDirectory();
    }

    @Override
    public final boolean contains(String fromUri) {

        if (cache == null) {
            return false;
        }
        return cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {

        if (cache == null) {
            return false;
        }
        return cache.isCached(fromUri);
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {

        if (cache == null) {
            return CacheStatus.NONE;
        }
        return cache.getStatus(fromUri);
    }

    @Override
    public final String getPath(String fromUri) {

        if (cache == null) {
            return "";
        }
        return cache.getPath(fromUri);
    }

    @Override
    public final String getFileName(String fromUri) {

        if (cache == null) {
            return "";
        }
        return cache.getFileName(fromUri);
    }

    @Override
    public final String createPath(String fromUri) {

        if (cache == null) {
            return "";
        }
        return cache.createPath(fromUri);
    }

    @Override
    public final void setPath(String key, String path) {

        if (cache != null) {
            cache.setPath(key, path);
        }
    }

    @Override
    public final void setValue(String key, int value) {

        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    @Override
    public final void setCached(String key, boolean ready) {

        if (cache != null) {
            cache.setCached(key, ready);
        }
    }

    @Override
    public final void setValue(String key, int value, CacheStatus status) {

        if (cache != null) {
            cache.setValue(key, value, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheStatus status) {

        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setStatusListener(StatusListener listener) {

        // The listener is kept on the service, not on the store, so it still gets changes after a
        // load replaces the store.
        this.listener = listener;
    }

    final void broadcastStatus(String key, CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name string, for example "DOWNLOADING".
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.STATUS", status.name());
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILE", key);
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. Save and load failures use this form,
     * as do downloader errors that carry no message text.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Puts the given text in the FILE extra, with no ERROR_MESSAGE extra. FileDownloaderReceiver
     * uses it to pass on the downloader's error text.
     */
    private void broadcastError(String message) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILE", message);
        sendBroadcast(intent);
    }

    /**
     * Sends the failing key in FILE and the text in ERROR_MESSAGE. The delete callback uses this
     * form.
     */
    void broadcastError(String key, String error) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILE", key);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * The autoplay value comes from the downloader's own broadcast, which got it from the intent
     * built in download.
     */
    private void broadcastDownloaded(String key, String path, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.TO_PATH", path);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String key) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME", key);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String key) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME", key);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {

        Intent intent = new Intent();
        intent.setAction("com.dalnolix.marshmellonewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME", key);
        sendBroadcast(intent);
    }

    /**
     * Skips an empty key and a dropped store. The repeat check only blocks a second save of the
     * same file while it runs. A save to another file replaces saveFileName, so the first save's
     * result is ignored. Example: startSave("a") then startSave("b") leaves saveFileName "b", and
     * a later SAVED for "a" fails the receiver's match.
     */
    final void startSave(final String key) {

        if (key == null || key.length() <= 0 || cache == null) {
            return;
        }
        if (key.equals(saveFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast picks the putExtra overload for the concrete map type. A store of any other
        // class would throw ClassCastException here.
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME", key);
        saving = true;
        saveFileName = key;
        startService(intent);
    }

    /**
     * Skips an empty key, a dropped store, and a repeat of the load already running. Example:
     * while a save of "x" runs, startLoad("x") only records "x" as pending. When the save ends,
     * the saver receiver clears saveFileName and calls startLoad("x"), which then starts the
     * loader.
     */
    final void startLoad(final String key) {

        if (key == null || key.length() <= 0 || cache == null) {
            return;
        }
        if (key.equals(loadFileName)) {
            return;
        }
        // A load of the file being saved waits for the save's result, which starts it.
        if (key.equals(saveFileName)) {
            pendingLoadFileName = key;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME", key);
        loading = true;
        loadFileName = key;
        startService(intent);
        // A deferred load that has now started is no longer pending.
        if (key.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Maps the downloader's outcomes onto store statuses. It ignores empty keys and keys the
     * current store does not contain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    final String toUri = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.TO_PATH");
                    cache.setStatus(key, CacheStatus.DOWNLOADING);
                    broadcastDownloading(key, toUri);
                }
            }
            // This is a plain if, not else-if, but an intent has only one action, so at most one
            // branch runs.
            if ("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    final String file = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.TO_PATH");
                    // The cached flag is set before the DOWNLOADED status, so anything reacting to
                    // that status already sees the entry as cached.
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.dalnolix.marshmellonewsongs.extra.AUTOPLAY", false);
                    broadcastDownloaded(key, file, autoplay);
                }
            } else if ("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    // A cancel only changes the status. This receiver sends no separate cancel
                    // broadcast for downloads.
                    cache.setStatus(key, CacheStatus.CANCELLED);
                }
            } else if ("com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    cache.setStatus(key, CacheStatus.ERROR);
                    String file = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE from the downloader goes out through the
                    // one-argument broadcastError. Otherwise the no-argument form is used.
                    if (file != null && file.length() > 0) {
                        broadcastError(file);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Results whose FILENAME differs from saveFileName are ignored. Each outcome (saved, cancelled
     * or error) clears the save state and then starts any deferred load, so a load waiting on a
     * save runs whatever the save's result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.dalnolix.marshmellonewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
                if (key != null && key.equals(saveFileName)) {
                    broadcastSaved(key);
                    saving = false;
                    // saveFileName must be cleared before startLoad below. Otherwise startLoad
                    // would see the same name and defer the load again.
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        // Cleared here as well, because startLoad returns early without clearing
                        // it when that file is already loading.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dalnolix.marshmellonewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
                if (key != null && key.equals(saveFileName)) {
                    broadcastCancelled(key);
                    saving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dalnolix.marshmellonewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
                if (key != null && key.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A successful LOADED replaces the whole store with the map sent by the loader and records its
     * file name for the save in onDestroy. Cancel and error leave the current store as it is.
     * Results not matching loadFileName are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
                if (key != null && key.equals(loadFileName)) {
                    cacheFileName = key;
                    // From here the receivers, getters and setters all work on this new map, and
                    // entries in the old store are no longer reached.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.dalnolix.marshmellonewsongs.extra.AUDIO_CACHE");
                    if ( key.equals(pendingLoadFileName) ) {
                        pendingLoadFileName = "";
                    }
                    // The new map starts without this service's listener, so it is attached again
                    // before LOADED is broadcast.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheStatus status) {
                            broadcastStatus(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    broadcastLoaded(key);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
                if ( key != null && key.equals(loadFileName) ) {
                    broadcastCancelled(key);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
                if (key != null && key.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Null whenever the receiver is not registered, and tested for that in onCreate and onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is running, or "" when idle. Saver results are accepted only for
     * this name.
     */
    private String saveFileName;
    private boolean saving;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is running, or "" when idle. Loader results are accepted only
     * for this name.
     */
    private String loadFileName;
    private boolean loading;

    private final Handler handler = new Handler();

    /**
     * Outside listener that gets each status change after the STATUS_CHANGE broadcast. It may be
     * null.
     */
    private StatusListener listener;

    /**
     * Set only by a successful load, so it stays "" until then, and onDestroy then saves nothing.
     */
    String cacheFileName = "";

    /** Cache file to load once the running save has finished. */
    String pendingLoadFileName = "";

    /**
     * The working store. It is replaced by each successful load and set to null in onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();

}
