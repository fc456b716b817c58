/*
 * Tests the playlist manager's load, save, expand and cancel actions, along with Playlist
 * navigation and the adapter's row callbacks. Each manager action runs as an IntentService through
 * run(), which clears the received list, runs the service and idles the main looper so its
 * broadcasts arrive. It then checks both the status stored in preferences and the first broadcast.
 * The manager's current playlist is static, so setUp resets it for every test.
 */
package com.dalnolix.marshmellonewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * M is the prefix of the manager's actions and broadcasts; X is the prefix of its extras.
     */
    private static final String M = "com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.";
    private static final String X = "com.dalnolix.marshmellonewsongs.PlaylistManager.extra.";
    private static final String FILE = "Audio268509_playlist.json";
    /**
     * One day in milliseconds, used to age a saved playlist.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Receives all five of the manager's result broadcasts, so a test can see them all and in
        // order.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + b);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Clears the playlist left by an earlier test, since the field is static and shared.
        Audio268509_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        return new Intent(M + "action." + action, null, app, Audio268509_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    /** Runs the manager's intent, checks the stored status and returns the first broadcast. */
    private Intent run(Intent intent, PlaylistStatus status, String broadcast) {
        // Builds and creates a new manager for each intent, so no state carries over between runs
        // except the static playlist and preferences.
        return run(Robolectric.buildIntentService(Audio268509_PlaylistManager.class, intent).create(), status, broadcast);
    }

    private Intent run(IntentServiceController<Audio268509_PlaylistManager> manager, PlaylistStatus status, String broadcast) {
        // Clearing first means got.get(0) is the first broadcast of this run.
        got.clear();
        manager.startCommand(0, 1);
        // Broadcasts are delivered on the main looper, so idling is needed before got holds them.
        Host.idle();
        assertEquals(status, Audio268509_PlaylistManager.getStoredStatus(app));
        assertEquals(M + "broadcast." + broadcast, got.get(0).getAction());
        return got.get(0);
    }

    private void write(String json) throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Smallest file the loader accepts: -1 as currentIndex means no current track, and the items
     * and shuffle order are empty.
     */
    private static String minimal(long timestamp) {
        return "{\"timestamp\":" + timestamp + ",\"currentIndex\":-1,\"items\":[],\"shuffleOrder\":[]}";
    }

    private static Playlist tones() {
        // Three tracks, one for each type, so a save and load round trip covers assets, web files
        // and live streams.
        return new Playlist.PlaylistBuilder("pid", "Tones").addTracks(new String[] {"a.ogg", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "web_file", "live_stream"}).build();
    }

    @Test
    public void savedPlaylistLoadsBackFreshAndEqual() throws Exception {
        Playlist saved = tones();
        saved.items.get(1).artist = "Artist";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // Gives a non-default order, current index and modes so that the equality checks after the
        // load are not trivially true.
        saved.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        saved.setCurrentIndex(2);
        // SAVE writes whatever playlist is current, so it must be set before the run.
        Audio268509_PlaylistManager.setCurrentPlaylist(saved);

        assertEquals(FILE, run(intent("SAVE", FILE), PlaylistStatus.SAVED, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), FILE).length() > 0);

        // Clearing it first shows that the playlist checked afterwards came from the file.
        Audio268509_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(FILE, run(intent("LOAD", FILE), PlaylistStatus.FRESH, "PLAYLIST_LOADED").getStringExtra(X + "FILENAME"));
        Playlist loaded = Audio268509_PlaylistManager.getCurrentPlaylist();
        assertEquals("pid", loaded.playlistId);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleMode, loaded.shuffleMode);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(saved.updateMode, loaded.updateMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.timestamp, loaded.timestamp);
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        assertEquals("NOT_FOUND", run(intent("LOAD", FILE), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // A timestamp one day and one minute old is past the limit, so the load reports STALE and
        // does not load the file.
        write(minimal(System.currentTimeMillis() - DAY - 60000));
        assertEquals("STALE", run(intent("LOAD", FILE), PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // Truncated JSON makes the parse fail, which is reported as ERROR_LOADING rather than
        // thrown.
        write("{\"timestamp\":");
        assertEquals("ERROR_LOADING", run(intent("LOAD", FILE), PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // None of the failed loads leaves a current playlist.
        assertNull(Audio268509_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void errorsAreBroadcastWithTheirStatus() throws Exception {
        // A missing file name is reported through ERROR, and that broadcast has no FILENAME extra.
        Intent error = run(intent("LOAD", null), PlaylistStatus.ERROR_LOADING, "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(X + "STATUS"));
        assertFalse(error.hasExtra(X + "FILENAME"));

        // a fresh file, so only the CANCEL stops it loading
        write(minimal(System.currentTimeMillis()));
        IntentServiceController<Audio268509_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio268509_PlaylistManager.class, intent("LOAD", FILE)).create();
        // The CANCEL reaches the manager before the queued LOAD runs, so the load stops even
        // though the file is valid.
        manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("CANCELLED_LOADING", run(manager, PlaylistStatus.CANCELLED_LOADING, "ERROR").getStringExtra(X + "STATUS"));
        assertNull(Audio268509_PlaylistManager.getCurrentPlaylist());

        // With no current playlist after the cancelled load, SAVE has nothing to write and ends in
        // ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(intent("SAVE", FILE), PlaylistStatus.ERROR_SAVING, "ERROR").getStringExtra(X + "STATUS"));
        // EXPAND with no current playlist and no array ids ends in ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(intent("EXPAND", FILE), PlaylistStatus.ERROR_EXPANDING, "ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandBuildsTheArraysTracksThenSaves() throws Exception {
        // Starts from an empty playlist with the same id, which the expand fills from the resource
        // arrays.
        Audio268509_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("pid", "Tones").build());
        Intent expand = intent("EXPAND", FILE)
                .putExtra(X + "FILES_RES_ID", R.array.Audio268509_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio268509_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio268509_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio268509_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the final stored status is SAVED, even though the first
        // broadcast is PLAYLIST_EXPANDED.
        assertEquals("pid", run(expand, PlaylistStatus.SAVED, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        // Exactly two broadcasts are expected, expansion first and then the save.
        assertEquals(2, got.size());
        assertEquals(M + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        Playlist expanded = Audio268509_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio268509_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio268509_track_titles);
        String[] descs = app.getResources().getStringArray(R.array.Audio268509_track_descriptions);
        assertEquals("pid", expanded.playlistId);
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            // Every track comes from the matching index of each array and is typed as an asset.
            assertEquals(new AudioItem(files[i], titles[i], descs[i], AudioItem.Type.ASSET), expanded.getItem(i));
        }
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        // Only the first assertion uses the resources; the rest drive a plain three-track
        // playlist.
        assertTrue(Playlist.isExpandable(app));
        Playlist p = tones();

        p.setCurrentIndex(2);
        // Automatic advance from the last track without repeat returns -1 and leaves the index at
        // 2.
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // Manual advance wraps past the end, 2 to 0, and previous wraps back from 0 to 2 and then
        // goes to 1.
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps automatic advance on track 1, while manual advance still moves on to 2.
        assertEquals(1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.next(Playlist.AdvanceMode.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes automatic advance wrap from 2 to 0.
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(-1);
        // With shuffle on, steps follow shuffleOrder [2, 0, 1] from the -1 start: 2, 0, 1. Repeat
        // is still ALL_TRACKS, so automatic advance wraps to 2, and previous from the first slot
        // wraps to the last, 1.
        assertEquals(2, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.previous());
    }

    @Test
    public void rowTapSelectsAndLongPressBuildsItsMenu() {
        int[] seen = {-1, -1};
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The first callback records a tapped row and the second a row whose context menu is
        // built, so each test action can be told apart.
        list.setAdapter(new PlaylistAdapter(app, position -> seen[0] = position, (menu, position) -> seen[1] = position, tones()));
        // An explicit 480 by 800 measure and layout makes the RecyclerView create its row views,
        // without which getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Tapping row 1 and building row 2's menu must report those positions to the matching
        // callbacks.
        list.getChildAt(1).performClick();
        list.getChildAt(2).createContextMenu(new ContextMenuBuilder(app));
        assertEquals(1, seen[0]);
        assertEquals(2, seen[1]);
    }
}
