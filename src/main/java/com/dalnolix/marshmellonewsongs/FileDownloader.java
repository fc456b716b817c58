/*
 * Runs as an IntentService, so download intents are handled one after another on a single worker
 * thread, while CANCEL requests are checked on the main thread as they arrive. The two threads
 * share currentUri and cancelled: the worker publishes the URI it is fetching, and onStartCommand
 * raises the flag only when a CANCEL names that URI. Each outcome goes out through result(), with
 * the path, autoplay flag or error message attached as needed.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports DOWNLOADING, then DOWNLOADED,
 * ERROR or CANCELLED to this app only. The data goes to TO_PATH + ".part" first and is renamed when
 * complete, so a file found at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dalnolix.marshmellonewsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dalnolix.marshmellonewsongs.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dalnolix.marshmellonewsongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalnolix.marshmellonewsongs.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.dalnolix.marshmellonewsongs.extra.AUTOPLAY";

    /** The download in progress, set on the worker thread; CANCEL reads it on the main thread. */
    private volatile String currentUri;

    /** Set by a CANCEL for currentUri; the copy loop checks it. */
    private volatile boolean cancelled;

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, because queued behind the running download it
     * would arrive only after that download had finished. It stops only the download in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String uri = currentUri;
        // A CANCEL that names a queued download, or that arrives when nothing is running, changes
        // nothing here.
        if (ACTION_CANCEL.equals(intent.getAction()) && uri != null
                && uri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
            cancelled = true;
        }
        // The CANCEL intent still joins the queue, so onHandleIntent receives it later and
        // discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        File file = new File(toPath);
        // An existing target counts as done, with no network use, unless OVERWRITE is set;
        // currentUri stays unset, so this case cannot be cancelled.
        if (file.exists() && !intent.getBooleanExtra("com.dalnolix.marshmellonewsongs.extra.OVERWRITE", false)) {
            sendBroadcast(result("DOWNLOADED", fromUri).putExtra(EXTRA_TO_PATH, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
            return;
        }
        // The flag is cleared before currentUri is published, so the reset cannot wipe out a
        // CANCEL that matches this download.
        cancelled = false;
        currentUri = fromUri;
        sendBroadcast(result("DOWNLOADING", fromUri).putExtra(EXTRA_TO_PATH, toPath));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 2xx codes pass; a 404, for example, becomes an ERROR whose message is the
            // exception's toString, such as "java.io.IOException: HTTP 404 Not Found: " plus the
            // URI.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.dalnolix.marshmellonewsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped and the type is lower-cased before the lookup, so
            // "Audio/MPEG; charset=x" is compared as "audio/mpeg"; the refused list must hold
            // lower-case entries.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The flag is tested before every read, so a cancel takes effect within one 16 KB
                // chunk or one blocked read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // Tested after the loop because the loop also ends normally at end of stream; a cancel
            // that arrives after the last chunk still discards the file.
            if (cancelled) {
                part.delete();
                sendBroadcast(result("CANCELLED", fromUri));
                return;
            }
            // A failed rename is turned into an IOException so it takes the same cleanup and ERROR
            // path.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + toPath);
            }
            sendBroadcast(result("DOWNLOADED", fromUri).putExtra(EXTRA_TO_PATH, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
        } catch (IOException e) {
            // The same cleanup covers a bad URL, connect or read timeouts, the HTTP and type
            // refusals, and a failed rename.
            part.delete();
            sendBroadcast(result("ERROR", fromUri).putExtra("com.dalnolix.marshmellonewsongs.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // Cleared on every exit so that later CANCELs for this URI are ignored; any stale
            // cancelled flag is reset when the next download starts.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast for this app's receivers only (the cache service registers them not exported). */
    private Intent result(String name, String fromUri) {

        Intent intent = new Intent(BROADCAST + name);
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // the default category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent.putExtra(EXTRA_FROM_URI, fromUri);
    }
}
