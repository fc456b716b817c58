package com.dalnolix.marshmellonewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String N = System.getProperty("line.separator");

    private HttpServer server;
    private volatile String page;
    private final CountDownLatch asked = new CountDownLatch(1);
    private final CountDownLatch answer = new CountDownLatch(1);

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsProgressThenTheFilesMetadata() throws Exception {
        Host host = new Host();
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/tone_a.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Meta A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio268509 screen = open(host);

        Dialog info = trackInfo(screen, 0);
        assertEquals("Meta A", text(info, R.id.title_text));
        assertEquals("Artist A", text(info, R.id.artist_text));
        assertEquals("Album A", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A ten-second 440 Hz tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void bundledTrackWithoutMetadataShowsThePlaylistItemsTitle() throws Exception {
        Dialog info = trackInfo(open(new Host()), 1);
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A ten-second 523 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void webFileShowsTheUrlsMetadataWithTheYearFromItsDate() throws Exception {
        String url = "http://127.0.0.1/music/web.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Web Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "20100101T000000.000Z");
        Audio268509 screen = open(new Host(), new AudioItem(url, "Web", "From the web", AudioItem.Type.WEB_FILE));

        Dialog info = trackInfo(screen, 0);
        assertEquals("Web Song", text(info, R.id.title_text));
        assertEquals("Web Artist", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2010", text(info, R.id.year_text));
        assertEquals("From the web", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsShoutcastStatusAndCancellingTheProgressDropsTheFetch() throws Exception {
        serve("<html><body>12,1,25,100,10,128,Song, Title</body></html>");
        Audio268509 screen = open(new Host(), new AudioItem(url() + "/;stream.mp3", "Radio", "Live", AudioItem.Type.LIVE_STREAM));

        select(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        progress.cancel();
        Host.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        answer.countDown();
        awaitTasks();
        assertSame(progress, ShadowDialog.getLatestDialog());

        Dialog info = trackInfo(screen, 0);
        assertEquals("Radio" + N + N + "Song, Title", text(info, R.id.title_text));
        assertEquals("Stream is online" + N + "Listeners: 12 (10 unique)" + N + "Peak listeners: 25" + N
                + "Max listeners: 100" + N + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Live", text(info, R.id.description_text));
    }

    @Test
    public void statusPageThatDoesNotParseIsEmptyAndNoServerIsNull() throws Exception {
        answer.countDown();
        serve("<html><body>Not a status page</body></html>");
        CacheInfoTask task = new CacheInfoTask(null);
        assertSame(TrackInfo.empty(), task.doInBackground(url() + "/stream"));
        page = "x,1,25,100,10,128,Song";
        assertSame(TrackInfo.empty(), task.doInBackground(url() + "/stream"));
        String down = url();
        server.stop(0);
        server = null;
        assertNull(task.doInBackground(down + "/stream"));
    }

    private void serve(String body) throws Exception {
        page = body;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Audio268509 open(Host host, AudioItem... items) throws Exception {
        if (items.length > 0) {
            host.savePlaylist(items);
        }
        Audio268509 screen = Robolectric.buildActivity(Audio268509.class).setup().get();
        host.run();
        return screen;
    }

    private static void select(Audio268509 screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Selects Track info, checks the progress dialog, then waits for the fetch and returns the info dialog. */
    private static Dialog trackInfo(Audio268509 screen, int position) throws Exception {
        select(screen, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        awaitTasks();
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog);
        assertTrue(info.isShowing());
        return info;
    }

    /** AsyncTask runs its tasks one after another: this one ends after the fetch has posted its result. */
    private static void awaitTasks() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        Host.idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
