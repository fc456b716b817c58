/*
 * Owns one MediaPlayer at a time and drives it along a fixed path. playTrack releases the old
 * player, makes the chosen index current and announces it; startPlayer sets the data source and
 * calls prepareAsync; onPrepared then starts playback. When a track completes, the Playlist
 * advances or the track repeats, and an error either restarts a live stream or stops playback. The
 * state is kept both here and in playlist.playerState, every change goes out as an app-only
 * broadcast, and PLAY does nothing until setPlaylist has given a non-empty list.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The service is started with the action
 * intents below and bound by the screen, which reads its state directly. Every change of state,
 * track, now-playing text or position, and every error, is broadcast under
 * "com.dalnolix.marshmellonewsongs.broadcast.".
 */
public class AudioService extends Service {

    /**
     * Player states, broadcast by name in STATE_CHANGED.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.dalnolix.marshmellonewsongs.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.dalnolix.marshmellonewsongs.broadcast.";
    private static final String EXTRA_PREFIX = "com.dalnolix.marshmellonewsongs.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";

    /** Times a failing live stream is started again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** Retries made for the current track; reset when a new track starts. */
    public int retryCount;

    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * This is true only between onPrepared and the next releasePlayer; getDuration, getPosition,
     * seekTo and resume check it because those MediaPlayer calls are invalid before preparation.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder holding this service, so a bound screen can call its public
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Only Playing pauses, which also means player is set, since Playing is reached only
            // after a player has started.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // A returned index of -1 stops playback instead of playing a track.
                playOrStop(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // START only creates the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Resumes the paused track when it is the one at index, otherwise starts the track at index.
     * An invalid index plays the first track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A missing TRACK_INDEX extra arrives as -1 and so plays the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming needs all three conditions: Paused, a player that is still prepared, and the
        // same track by media id; otherwise the track is prepared again from the start.
        if (state == State.Paused && prepared && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    /**
     * Makes the track at index the current one, announces it and starts preparing it.
     */
    private void playTrack(int index) {
        // Releasing first means the old player can deliver no more callbacks. retryCount restarts
        // at zero only here, not on live-stream retries.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        retryCount = 0;
        sendBroadcast(event("TRACK_CHANGED"));
        sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        startPlayer();
    }

    /**
     * Opens the current item in a new MediaPlayer: a bundled track from assets/audioFolder, a web
     * file or live stream from its URL. Playback starts when preparation completes.
     */
    private void startPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Callbacks from a player that has since been replaced are ignored by comparing it
                // with the current field.
                if (mp == player) {
                    prepared = true;
                    mp.start();
                    setState(State.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    onPlayError();
                }
                // Returning true tells MediaPlayer that the error is handled, so it does not go on
                // to call the completion listener and advance the playlist.
                return true;
            }
        });
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                // For example, audioFolder "music" and media id "a.mp3" open the asset
                // "music/a.mp3"; an empty or null folder opens "a.mp3" at the asset root.
                String path = folder == null || folder.length() == 0
                        ? currentItem.mediaId : folder + "/" + currentItem.mediaId;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player takes its own reference to the descriptor, so the asset
                    // descriptor can be closed right after setDataSource.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.mediaId);
            }
            // Preparing is broadcast before prepareAsync, which returns at once; onPrepared later
            // moves the state to Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException as well covers illegal-argument and illegal-state errors
            // from setDataSource, so every failure to open goes through the same retry-or-stop
            // path.
            onPlayError();
        }
    }

    /**
     * ONE_TRACK plays the same track again; otherwise the playlist advances automatically and
     * playback stops when it has no next track.
     */
    private void onTrackCompleted() {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK goes through playTrack, so the same track is announced again with
            // TRACK_CHANGED and prepared from scratch.
            playTrack(playlist.getCurrentIndex());
        } else {
            playOrStop(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        }
    }

    /**
     * A live stream is started again up to MAX_RETRIES times. Otherwise playback stops and the
     * error is broadcast with the track's title.
     */
    private void onPlayError() {
        // The failed player is released before any retry, so startPlayer builds a fresh one.
        releasePlayer();
        // Only LIVE_STREAM items are retried. With MAX_RETRIES at 3 the counter goes 1, 2, 3 on
        // the first three errors, so a failing stream is tried four times and the fourth error is
        // reported.
        if (currentItem != null && currentItem.type == AudioItem.Type.LIVE_STREAM && retryCount < MAX_RETRIES) {
            retryCount++;
            startPlayer();
            return;
        }
        setState(State.Stopped);
        sendBroadcast(event("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.audio_play_error, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist, then broadcast by enum name, for example
            // "Paused".
            playlist.playerState = newState;
        }
        sendBroadcast(event("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    /**
     * @return a broadcast intent for this app with the given action name
     */
    private Intent event(String name) {
        // The broadcast is limited to this package and carries the default category, so only this
        // app's receivers get it.
        return new Intent(BROADCAST_PREFIX + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName());
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the current track, a web file or live stream, is played from its URL.
     */
    public boolean isStreaming() {
        // A web file or live stream with a player in any state, even one still preparing, counts
        // as streaming.
        return player != null && currentItem != null && currentItem.isWebLink();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return the track length in ms, or -1 without a prepared player
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return the playback position in ms, or -1 without a prepared player
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared player and broadcasts the new position.
     */
    public void seekTo(int ms) {
        if (prepared) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(ms);
            sendBroadcast(event("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list takes on the player state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The repeat mode is the playlist's own, OFF without a playlist.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is returned without a playlist; there is no setter here, so shuffle is
        // changed on the playlist itself.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @return the current track's title, its media id when it has no title, or the no-track text
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        return title != null && title.length() > 0 ? title : currentItem.mediaId;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The action getters let other classes build intents for onStartCommand without the private
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
