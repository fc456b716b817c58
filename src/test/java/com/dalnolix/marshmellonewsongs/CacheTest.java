/*
 * Tests the audio cache service end to end against a local HTTP server that returns 20000 zero
 * bytes for every path. It covers downloading, rejecting an HTML answer, cancelling a copy midway,
 * deleting, saving and reloading entries, and the screen loading its own cache file. Each test
 * drives the real services through Host, and actions() reads and then clears the broadcasts seen
 * since its last call, so each assertion sees only the steps after the previous one.
 */
package com.dalnolix.marshmellonewsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.dalnolix.marshmellonewsongs.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric supplies the Android framework, including the shadow application whose started
 * services and broadcasts the tests inspect.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix shared by the service actions, extras and broadcasts used below.
     */
    private static final String P = "com.dalnolix.marshmellonewsongs.";
    private Host host;
    private HttpServer server;
    private String base;
    /**
     * Written on the test thread and read on the HTTP server's thread inside the handler, hence
     * volatile.
     */
    private volatile FileDownloader downloader;

    /**
     * Port 0 lets the system pick a free port, which base then records for building request URLs.
     */
    @Before
    public void serve() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so the cancel below arrives while the
        // download is still reading.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] data = new byte[20000];
            // Paths starting with /page answer as text/html, which the cache must reject as a
            // non-audio file.
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/ogg");
            // A length of 0 makes the server send the body chunked, so the client cannot tell the
            // size up front.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.flush();
            // For /slow the first 20000 bytes are already sent when the cancel goes to the
            // downloader, and a second block follows, so the copy is interrupted midway.
            if (path.startsWith("/slow")) {
                downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                        .putExtra(P + "extra.FROM_URI", base + path), 0, 2);
                out.write(data);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Checks a full download and its broadcasts, then checks that when offline, cached URLs still
     * count as available and new ones are refused.
     */
    @Test
    public void downloadLandsInTheCacheThenIsAlreadyInCacheEvenOffline() throws Exception {
        AudioCacheService svc = host.cache;
        // a plain start, with no action, only starts the service
        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(new Intent(host.app, AudioCacheService.class), 0, 1));
        String url = base + "/a.ogg";
        // Same path as download() but through the action intent, which hands the work to a started
        // service that host.run() then executes.
        svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        host.run();
        File file = new File(svc.getPath(url));
        // The downloaded file must sit directly in the cache directory, not in a subfolder.
        assertEquals(new File(svc.getCacheDirectory()), file.getParentFile());
        assertEquals(20000, file.length());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        assertTrue(svc.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, svc.getStatus(url));

        // Clearing the active network makes the device look offline to the service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The URL is already cached, so download succeeds without the network and broadcasts
        // ALREADY_IN_CACHE rather than starting a download.
        assertTrue(svc.download(url, false, false));
        // The second URL is not cached and there is no network, so it is refused without any
        // broadcast and, as the check below confirms, without an entry.
        assertFalse(svc.download(base + "/b.ogg", false, false));
        host.run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertFalse(svc.contains(base + "/b.ogg"));
    }

    /**
     * First shows that a text/html answer ends in ERROR with no file left, then that a cancel
     * during the copy leaves no file or .part file.
     */
    @Test
    public void htmlAnswerIsAnErrorAndCancelStopsTheCopy() throws Exception {
        AudioCacheService svc = host.cache;
        String page = base + "/page.mp3";
        svc.download(page, false, false);
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertEquals(CacheStatus.ERROR, svc.getStatus(page));
        // Neither an entry marked cached nor a file on disk may survive the HTML answer.
        assertFalse(svc.isCached(page) || new File(svc.getPath(page)).exists());

        String slow = base + "/slow.ogg";
        svc.download(slow, false, false);
        // The FileDownloader is built from the intent the cache just started, instead of through
        // host.run(), so that the downloader field is set before the handler sends its cancel.
        IntentServiceController<FileDownloader> started = Robolectric.buildIntentService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create();
        downloader = started.get();
        started.startCommand(0, 1);
        // Idling delivers the broadcasts queued by the cancelled download.
        Host.idle();
        // Only DOWNLOADING is broadcast: a cancel ends the download with a status change but no
        // ERROR or DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING"), actions());
        assertEquals(CacheStatus.CANCELLED, svc.getStatus(slow));
        File file = new File(svc.getPath(slow));
        // The partial download, which would sit next to the target with a .part suffix, must be
        // removed as well.
        assertFalse(svc.isCached(slow) || file.exists() || new File(file + ".part").exists());
    }

    /**
     * Covers a DELETE, a save and reload into a new service, a load that waits for a save of the
     * same file, and a delete whose result comes after the service is destroyed.
     */
    @Test
    public void deleteRemovesTheFileAndSavedEntriesLoadInANewService() throws Exception {
        AudioCacheService svc = host.cache;
        String gone = base + "/gone.ogg";
        String kept = base + "/kept.ogg";
        // Only gone gets a real file, so the delete can be checked on disk; kept points at a path
        // that does not exist and is used only for the saved-entry comparison.
        File file = new File(svc.createPath(gone));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        svc.setPath(gone, file.getPath());
        svc.setCached(gone, true);
        svc.setPath(kept, "/k.ogg");
        svc.setCached(kept, true);
        svc.setValue(kept, 1234);
        svc.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", gone), 0, 1);
        // The delete completes asynchronously, so the test polls until the entry is no longer
        // cached.
        await(() -> !svc.isCached(gone));
        assertFalse(svc.isCached(gone) || file.exists());
        assertEquals(Arrays.asList("DELETED"), actions());

        svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 2);
        host.run();
        // A second, separate service instance proves the entries come from the saved file and not
        // from shared memory.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        host.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions());
        assertEquals("t.dat", fresh.cacheFileName);
        for (String key : new String[] {gone, kept}) {
            assertEquals(entry(svc, key), entry(fresh, key));
        }
        // The expected text is the entry's isCached, status, path and value fields joined by
        // spaces, the format the entry helper builds.
        assertEquals("true NONE /k.ogg 1234", entry(fresh, kept));

        // a load of the file being saved waits for the save's result
        svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 3);
        // Sent while the save of the same file is still pending, so the load must queue behind it.
        svc.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 4);
        // Only the save's work has been started; the load is held back until the save's result
        // arrives.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions());

        // the service is destroyed before its delete's result arrives
        File late = new File(fresh.createPath(kept));
        assertTrue(late.createNewFile());
        fresh.setPath(kept, late.getPath());
        // delete returns true once the delete is under way; its DELETED broadcast must still
        // arrive after onDestroy.
        assertTrue(fresh.delete(kept));
        fresh.onDestroy();
        boolean[] deleted = {false};
        // The assignment inside the lambda records the last check, so the assert below sees
        // whether DELETED ever arrived within the wait.
        await(() -> deleted[0] = actions().contains("DELETED"));
        assertTrue(deleted[0] && !late.exists());
    }

    /**
     * Writes a cache file holding one entry whose file exists and one whose file is missing, then
     * checks that the screen loads that file and that only the missing entry loses its cached
     * flag.
     */
    @Test
    public void screenLoadsItsCacheFileAndClearsEntriesWhoseFileIsGone() throws Exception {
        // The shadow storage must be mounted for the screen to treat files under the cache
        // directory as present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File kept = new File(host.cache.getCacheDirectory(), "a.ogg");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        AudioCacheMap map = new AudioCacheMap();
        map.setCached("tone_a.ogg", true);
        map.setPath("tone_a.ogg", kept.getPath());
        map.setCached("tone_c.ogg", true);
        // The path with ".gone" added names no file, so this entry is the one expected to be
        // cleared.
        map.setPath("tone_c.ogg", kept.getPath() + ".gone");
        // The file name matches the one the screen loads, as the assertion on cacheFileName below
        // confirms.
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(host.app.getFileStreamPath("Audio268509_cache.dat")))) {
            map.write(out);
        }

        // setup() runs the activity through create, start and resume, which binds the cache and
        // queues the load that host.run() then performs.
        ActivityController<Audio268509> screen = Robolectric.buildActivity(Audio268509.class).setup();
        host.run();
        assertEquals("Audio268509_cache.dat", host.cache.cacheFileName);
        assertEquals(kept.getPath(), host.cache.getPath("tone_a.ogg"));
        // coming back binds again and starts TrackStateTask on the loaded entries
        screen.pause().stop().restart().resume();
        host.run();
        // The check of entries against disk runs off the main thread, so the test polls for the
        // missing file's entry to be cleared.
        await(() -> !host.cache.isCached("tone_c.ogg"));
        assertFalse(host.cache.isCached("tone_c.ogg"));
        assertTrue(host.cache.isCached("tone_a.ogg"));
    }

    private static String entry(AudioCacheStore store, String key) {
        CacheItem item = store.getItem(key);
        return item.isCached + " " + item.status + " " + item.path + " " + item.value;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 s, running the main looper each time so
        // broadcasts and posted callbacks can make progress. It does not fail on timeout, so
        // callers assert on the state themselves afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        // One last idle delivers whatever the final check's work posted.
        Host.idle();
    }

    /** The service's own AudioCache broadcasts since the last call, STATUS_CHANGE left out. */
    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Progress updates are sent as STATUS_CHANGE and would make the sequences vary, so
            // they are dropped; the rest keep only the text after the last dot, e.g.
            // ".broadcast.DOWNLOADED" gives "DOWNLOADED".
            if (action.startsWith(P + "AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
                list.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        // Clearing the list here means the next call sees only broadcasts sent after this one.
        shadowOf(host.app).clearBroadcastIntents();
        return list;
    }
}
