package com.dalnolix.marshmellonewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithToolbarControlsAndTheArraysTracks() throws Exception {
        Host host = new Host();
        Audio268509 screen = Robolectric.buildActivity(Audio268509.class).setup().get();
        host.run();

        assertEquals("New Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio268509_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio268509_PlaylistManager.getStoredStatus(screen));
        String saved = new String(Files.readAllBytes(new File(screen.getFilesDir(), "Audio268509_playlist.json").toPath()),
                StandardCharsets.UTF_8);
        for (String title : titles) {
            assertTrue(saved.contains(title));
        }
    }

    @Test
    public void tapOnARowPlaysItWithTitleSeekBarAndTimes() throws Exception {
        Host host = new Host();
        Audio268509 screen = open(host);
        tap(screen, 1, host);

        assertTrue(host.audio.isPlaying());
        assertEquals("Tone C", host.audio.getCurrentItem().title);
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:10", text(screen, R.id.time_total));
        // the time is polled once a second
        Host.advance(3500);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
    }

    @Test
    public void pauseBlinksPlayResumesNextPrevMoveAndStopStops() throws Exception {
        Host host = new Host();
        Audio268509 screen = open(host);
        tap(screen, 0, host);
        Host.advance(2000);

        click(screen, R.id.pause, host);
        assertTrue(host.audio.isPaused());
        int pausedAt = host.audio.getPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        Host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(screen, R.id.play, host);
        assertTrue(host.audio.isPlaying());
        int resumedAt = host.audio.getPosition();
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.next, host);
        assertEquals("Tone C", host.audio.getCurrentItem().title);
        click(screen, R.id.next, host);
        click(screen, R.id.prev, host);
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());

        select(screen, R.id.stop);
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() throws Exception {
        Host host = new Host();
        Audio268509 screen = open(host);
        tap(screen, 0, host);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        assertEquals("0:05", text(screen, R.id.time_current));
        Host.idle();
        assertEquals(5000, bar.getProgress());
        assertTrue(host.audio.getPosition() >= 5000 && host.audio.getPosition() < 5500);
    }

    @Test
    public void shuffleAndRepeatToastAreStoredRememberedAndObeyed() throws Exception {
        Host host = new Host();
        ActivityController<Audio268509> controller = Robolectric.buildActivity(Audio268509.class).setup();
        Audio268509 screen = controller.get();
        host.run();
        SharedPreferences prefs = screen.getSharedPreferences("com.dalnolix.marshmellonewsongs.AudioActivity",
                Context.MODE_PRIVATE);

        click(screen, R.id.indicator_shuffle, host);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(screen, R.id.indicator_shuffle, host);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off",
                "Repeating the current song"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"};
        for (int i = 0; i < toasts.length; i++) {
            click(screen, R.id.indicator_repeat, host);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }
        controller.pause().stop().destroy();

        Host next = new Host();
        screen = open(next);
        tap(screen, 0, next);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, next.audio.getRepeatMode());
        Host.advance(Host.TRACK_MS + 1000);
        assertEquals("Tone A", next.audio.getCurrentItem().title);
        assertTrue(next.audio.isPlaying());
        assertTrue(next.audio.getPosition() < 2000);

        click(screen, R.id.indicator_repeat, next);
        click(screen, R.id.indicator_repeat, next);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(screen, 2, next);
        Host.advance(Host.TRACK_MS + 1000);
        assertTrue(next.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void toolbarAndContextMenuShareSendListeningToText() throws Exception {
        Host host = new Host();
        Audio268509 screen = open(host);

        select(screen, R.id.share);
        assertEquals("Listening to New Songs", sent(screen));
        tap(screen, 1, host);
        select(screen, R.id.share);
        assertEquals("Listening to Tone C", sent(screen));
        RoboMenuItem row = new RoboMenuItem(2);
        row.setGroupId(4);
        screen.onContextItemSelected(row);
        assertEquals("Listening to Tone E", sent(screen));
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndGoToCurrentTrackToasts() throws Exception {
        Host host = new Host();
        Audio268509 screen = open(host);
        Playlist before = adapter(screen).playlist;
        assertNull(toolbarItem(screen, R.id.refresh).getActionView());

        select(screen, R.id.refresh);
        assertTrue(toolbarItem(screen, R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();
        assertNull(toolbarItem(screen, R.id.refresh).getActionView());
        assertNotSame(before, adapter(screen).playlist);
        assertEquals(3, adapter(screen).getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio268509_PlaylistManager.getStoredStatus(screen));

        select(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingKeepsStateInPreferencesAndComingBackReloads() throws Exception {
        Host host = new Host();
        ActivityController<Audio268509> controller = Robolectric.buildActivity(Audio268509.class).setup();
        Audio268509 screen = controller.get();
        host.run();
        tap(screen, 1, host);

        controller.pause().stop();
        host.run();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals(PlaylistStatus.SAVED, Audio268509_PlaylistManager.getStoredStatus(screen));

        controller.restart();
        Intent load = shadowOf(host.app).getNextStartedService();
        assertTrue(load.getAction().endsWith("PlaylistManager.action.LOAD"));
        Robolectric.buildIntentService(Audio268509_PlaylistManager.class, load).create().startCommand(0, 1);
        assertEquals(PlaylistStatus.FRESH, Audio268509_PlaylistManager.getStoredStatus(screen));
        controller.start().resume();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals(1, adapter(screen).playlist.getCurrentIndex());
    }

    @Test
    public void trackInfoDialogSurvivesRecreate() throws Exception {
        Host host = new Host();
        ActivityController<Audio268509> controller = Robolectric.buildActivity(Audio268509.class).setup();
        host.run();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        controller.get().trackInfoFetchTask.get(5, TimeUnit.SECONDS);
        Host.idle();

        controller.recreate();
        host.run();
        Audio268509 screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        // Android shows a managed dialog again after recreation; Robolectric's ShadowActivity does not
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen, dialog.getOwnerActivity());
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A ten-second 440 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorInTheTitle() throws Exception {
        Host host = new Host();
        Audio268509 screen = open(host);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("audio/tone_c.ogg")) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new IOException("unreadable"));
        }
        tap(screen, 1, host);

        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Tone C", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private static Audio268509 open(Host host) throws Exception {
        Audio268509 screen = Robolectric.buildActivity(Audio268509.class).setup().get();
        host.run();
        return screen;
    }

    private static PlaylistAdapter adapter(Audio268509 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static void tap(Audio268509 screen, int row, Host host) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private static void click(Audio268509 screen, int id, Host host) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private static MenuItem toolbarItem(Audio268509 screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void select(Audio268509 screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static String sent(Audio268509 screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Audio268509 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
