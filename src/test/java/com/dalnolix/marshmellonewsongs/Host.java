/*
 * Test helper shared by the Robolectric suites. Creating one builds the real audio and cache
 * services and registers their binders with the shadow application, so a screen that binds
 * receives the same instances the tests hold. run() then drains the queue of started services in
 * order and idles the main looper after each one, so every service's broadcasts arrive before the
 * next intent runs.
 */
package com.dalnolix.marshmellonewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * Plays the system's part under Robolectric: hands the screen the binders of the real audio and
 * cache services, runs the services it starts, gives the media shadows their data and lets the
 * main looper deliver broadcasts.
 */
final class Host {

    /**
     * Every shadow media player reports this duration in milliseconds, with no preparation delay.
     */
    static final int TRACK_MS = 10000;

    /**
     * The app instance is created by Robolectric for each test, so a new Host must be built per
     * test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Data sources opened from asset file descriptors are keyed "asset@" plus the offset, so
        // every asset gets a key the media shadows can look up.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The audio service is bound under both of these actions, so a bind using either one
        // receives its binder.
        audio = bind(AudioService.class, "com.dalnolix.marshmellonewsongs.audio.action.START",
                "com.dalnolix.marshmellonewsongs.audio.action.PLAY");
        // The cast makes actions a one-element array holding null rather than a null array, so the
        // loop registers the cache's binder for an intent with no action.
        cache = bind(AudioCacheService.class, (String) null);
    }

    /** Robolectric hands a binder by the binding intent's action and component. */
    private <S extends Service> S bind(Class<S> type, String... actions) {
        // create() runs onCreate, so the service is fully set up before its binder is handed out.
        S service = Robolectric.buildService(type, new Intent(app, type)).create().get();
        for (String action : actions) {
            // The shadow matches bind requests on action and component, so each action gets its
            // own registration.
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    /** Runs each started (or bound) service's intent in turn, with the broadcasts between, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once every queued
        // start, including those started while it runs, has been handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Audio and cache intents go to the existing instances, so their state carries over
            // between starts; other services are built fresh for each intent.
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                // Robolectric lists bindService's intent too; the screen starts this one only with an action
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                // Any other started class is assumed to be an IntentService, and startCommand runs
                // its work at once.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().startCommand(0, 1);
            }
            // Broadcasts sent by each service are delivered before the next intent runs.
            idle();
        }
    }

    /** Saves these tracks as the screen's playlist, which it loads (fresh) when it opens. */
    void savePlaylist(AudioItem... items) throws IOException {
        // The id and file name match what the screen loads, and the builder sets a current
        // timestamp, so the screen treats the playlist as fresh.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio268509", "New Songs").build();
        playlist.items.addAll(Arrays.asList(items));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio268509_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets playback and timers advance. */
    static void advance(long ms) {
        // Moves the main looper's clock forward so delayed messages up to that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
