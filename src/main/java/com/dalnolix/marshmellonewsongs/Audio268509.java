/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and keeps per-track
 * cache state in step through a bound AudioCacheService. On create, the playlist is either built
 * from four string-array resources or requested from Audio268509_PlaylistManager, which answers by
 * broadcast. onStart binds both services and registers three receivers, and onStop undoes each of
 * those steps. The playlist field is shared by the activity, its adapter and the service: when the
 * service's list matches, the activity adopts it or hands over its own, so play, seek and mode
 * changes act on one list. Shuffle and repeat modes are stored in shared preferences and read back
 * whenever icons or menus are drawn. Long-press actions set sounds through SetRingtoneService
 * after write-settings and storage permission steps, share text, open a track-info dialog filled
 * by background tasks, and manage downloads.
 */
package com.dalnolix.marshmellonewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acting as the click listener and as both adapter callbacks lets one instance handle the
 * control-bar buttons, row taps and long-press menus. The deprecation suppression covers the
 * managed-dialog calls (showDialog, removeDialog) and Resources.getDrawable used below.
 */
@SuppressWarnings("deprecation")
public class Audio268509 extends AndromoActivity
                            implements View.OnClickListener,
                                        PlaylistAdapter.PlaylistItemListener,
                                        PlaylistAdapter.PlaylistContextMenuListener {

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * With the ringtone id above, these three group ids double as permission request codes.
     * requestStoragePermission passes the group id to requestPermissions, and
     * onRequestPermissionsResult switches on the same values, so they must stay distinct from each
     * other and from request codes the base class handles.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Every context-menu entry is added with the playlist position as its item id.
     * onContextItemSelected reads the position back from getItemId and picks the action from the
     * group id.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The download groups reach AudioCacheService directly when it is bound. Otherwise they go
     * through a started-service intent that carries the media id in EXTRA_FROM_URI.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. onCreateDialog builds each dialog once. onPrepareDialog either fills the
     * info dialog or, for the progress dialog, starts the background fetch for
     * pendingTrackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Used when launching an Activity with startActivityForResult
    private static final int ACTIVITY_REQUEST_CHECK_SETTINGS = 50;

    // Maximum age of a stored playlist (one day)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Constants used to save and restore state
     */
    private static final String PREFS_NAME = "com.dalnolix.marshmellonewsongs.AudioActivity";
    /**
     * REPEAT_MODE and PLAYLIST_MODE live in the named PREFS_NAME file. LIST_INDEX, PLAYER_STATE
     * and CURRENT_TRACK go to the activity's own getPreferences file, so each key must be read
     * from the same store it was written to.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stored values are enum names read back with valueOf, so a stored string that is not a
     * constant name of the enum throws IllegalArgumentException when the mode is read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Stamped on every playlist this activity builds: the one built from resources in onCreate and
     * the template sent for expansion.
     */
    private static final String PLAYLIST_ID = "Audio268509/playlist_751196_686881_268509";
    /**
     * Passed to the playlist manager for load, save and expand alike, so all three operate on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio268509_playlist.json";
    /**
     * cacheConnection compares this name with the cache file the service currently holds to decide
     * whether to load, switch or leave it.
     */
    private static final String CACHE_FILENAME = "Audio268509_cache.dat";

    // Keys for extras that we pass in Intents
    private static final String PLAYER_TYPE = "com.dalnolix.marshmellonewsongs.extra.PLAYER_TYPE";
    /**
     * These extras are read by the services. The track index tells the play action where to start,
     * and EXTRA_FROM_URI carries the media id for cache download, delete and cancel intents.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dalnolix.marshmellonewsongs.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = "com.dalnolix.marshmellonewsongs.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.dalnolix.marshmellonewsongs.extra.AUTOPLAY";

    // Audio service broadcasts
    private static final String BROADCAST_STATE_CHANGED = "com.dalnolix.marshmellonewsongs.broadcast.STATE_CHANGED";
    /**
     * Actions sent by the audio service; onStart registers all five in one filter for
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalnolix.marshmellonewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dalnolix.marshmellonewsongs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dalnolix.marshmellonewsongs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dalnolix.marshmellonewsongs.broadcast.ERROR";

    // Ringtone service broadcasts
    private static final String BROADCAST_RINGTONE_SET = "com.dalnolix.marshmellonewsongs.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.dalnolix.marshmellonewsongs.SetRingtoneService.ERROR";

    // Playlist manager broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Playlist manager results. LOADED and EXPANDED replace the shown playlist, NOT_LOADED
     * triggers an expansion, and ERROR carries a status name in an extra.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.broadcast.ERROR";

    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string before the title is blanked.
     */
    private String statusText;

    // Fields related to audio service
    private AudioService service;
    /**
     * Set only from the binder in playerConnection and cleared in onDestroy. Binding is
     * asynchronous, so code outside the connection callback checks this field for null before use.
     */
    private AudioServiceReceiver audioReceiver;

    // Fields related to cache service
    private boolean cacheBound;
    /**
     * Bound separately from the audio service. Its arrival starts TrackStateTask, so cache state
     * is reconciled only once this field is set.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One reconciliation pass runs per cache connection. onStop cancels it, and the task's loops
     * check isCancelled between items.
     */
    private TrackStateTask stateTask;

    // Fields related to the track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState while
     * the dialog is showing and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The info dialog's text is held in these fields rather than in the view, so a recreated
     * activity can rebuild the dialog from saved state. A null or empty field hides that section
     * of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so a recreated activity still has it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it. It is cleared when a result is shown.
     */
    FetchTask trackInfoFetchTask;
    /**
     * isNewBadHtml compares this with a live stream's media id. When they are equal, or the id is
     * null, the fetch is skipped and empty info is shown.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the list comes through the playlist manager. It decides
     * whether onCreate loads or builds from resources, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Starts track 0 once both the playlist view and the service are ready. It is checked in
     * onServiceConnected and in refreshPlaylistView, so whichever runs later with both present
     * does the play.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;

    // Fields related to playlist UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Fields related to indeterminate progress animation
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu applies
     * it. needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open. Both of its dismiss paths clear it, and it is saved so
     * the dialog content survives recreation.
     */
    boolean showingTrackInfo;

    // Fields related to playlist
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHolder cachePanel;

    // Fields related to UI components
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of this class in the activity_000_classes array, found in onCreate. It stays -1 when
     * no entry matches and is used for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Group id and playlist position carried through the permission dialogs, the write-settings
     * screen and the system permission prompt. A value of -1 means nothing is pending, and every
     * cancel or completion resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tints, replaced when applyColors runs at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * bindRequested is set as soon as bindService is called, while serviceBound is set only when
     * the connection arrives. onStart checks both, so a second start before the callback does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the context-menu entry and the action taken when that entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService, used by onStart and by playTrackAt when a play request comes
     * while the service is not bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service. Taking it directly lets the activity
            // call methods such as getPlaylist and seekTo without messaging.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Set initial UI state
            updateSeekBar();
            // A service that is already paused gets the blinking time display at once, the same
            // cue the state-change broadcast gives later.
            if (service.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Playlist handover. If the service holds a non-empty playlist that matches ours, the
            // activity adopts the service's instance, so both share one current index and player
            // state. If the service has none or an empty one, it receives ours. A non-empty
            // service playlist that does not match is left alone.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.retryCount = 0;
                        // Whenever the playlist is adopted or handed over here, auto-resume is
                        // turned off and the retry count is reset.
                        service.setAutoResume(false);

                        // Refresh playlist view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoResume(false);
                }
                // Autoplay waits for the service. When refreshPlaylistView ran before the service
                // connected, the first track starts here instead.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Besides storing the service, it makes sure this activity's
     * cache file is the one in use and then starts a TrackStateTask pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (CACHE_FILENAME.length() > 0) {
                // If the service holds another cache file, that file is saved first and ours is
                // recorded in pendingLoadFileName. If it already holds ours, the pending name is
                // cleared. If it holds none, ours is loaded directly.
                if (cacheService.cacheFileName != null && cacheService.cacheFileName.length() != 0) {
                    if (!CACHE_FILENAME.equals(cacheService.cacheFileName)) {
                        // Save the cache currently in use before switching to ours
                        cacheService.pendingLoadFileName = CACHE_FILENAME;
                        cacheService.startSave(cacheService.cacheFileName);
                    } else {
                        cacheService.pendingLoadFileName = "";
                    }
                } else {
                    cacheService.startLoad(CACHE_FILENAME);
                }
            }
            // The task reads the playlist, service and cacheService through this reference, so the
            // reference is set before execute.
            stateTask = new TrackStateTask();
            stateTask.activity = Audio268509.this;
            stateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachePanel = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, and blinkVisible holds the
     * next state. startBlinking and stopBlinking schedule and remove the runnable through the
     * timer's handler.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the current position while an audio track is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A position of -1 means the service has none, and the time text then reads 0:00. The
            // runnable reposts itself every 1000 ms only while the service reports playing, so it
            // stops on its own after a pause or stop.
            if (service != null && seekBar != null) {
                int position = service.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text: the title, then artist, album and year in parentheses
     * joined by commas, skipping empty parts. For example, title Song, artist A, no album and year
     * Y give Song (A, Y). A null or empty title falls back to the media id, or to empty text, and
     * the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message;
        if (item != null) {
            message = item.title;
            if (message != null && message.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    message += " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                }
                // Web links also carry their media id after a space, so shared text includes the
                // address.
                if (item.isWebLink()) {
                    if (message.length() > 0) message += " ";
                    message += item.mediaId;
                }
            } else {
                if (item.mediaId != null && item.mediaId.length() > 0) {
                    message = item.mediaId;
                } else {
                    message = "";
                }
            }
        } else {
            message = "";
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Runs the storage-permission step for a ringtone, notification or alarm request. The group id
     * and position are stored first because the permission result arrives later, in
     * onRequestPermissionsResult. When the permission is already held, the action runs at once and
     * the pending values are cleared.
     */
    private void requestStoragePermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestExtra = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains first. Only its OK button
            // requests the permission; Cancel, other buttons or back clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onPositiveClick
                            = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group id, which
                                // onRequestPermissionsResult uses to pick the sound type.
                                ActivityCompat.requestPermissions(
                                        Audio268509.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // No action - just dismiss
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onDismiss
                            = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };
                String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation, onPositiveClick, onDismiss);

            } else {
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the stored group picks the ringtone type here;
            // other group ids do nothing.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file with the given age limit; callers
     * pass one day or 0. The answer comes back as a LOADED or NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.LOAD",
                null, this, Audio268509_PlaylistManager.class);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Info that is null, or is the TrackInfo.empty()
     * object compared by reference, gives only the item title and no status text. Otherwise a
     * non-empty song title is appended after two line separators. The status text lists online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are blanked.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main thread. The
     * fetch state is cleared first, so the progress dialog's cancel listener finds no task. Then
     * the progress dialog is removed, the fields are filled, the scroll is reset and the info
     * dialog is shown.
     */
    private void showTrackInfoFor(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoFetchTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.mediaId);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary color. Sequential, and
     * any other mode, restores the plain shuffle drawable in the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, stores it and may
     * show a toast. Turning shuffle on reshuffles the activity's list. The service's list copies
     * that order when it has no items or the same count, so both play in one order. For example,
     * 12 entries in our order and 12 service items are copied; 10 service items are reshuffled on
     * their own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order so both playlists play in the same order
                boolean shuffled = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffled = true;
                        }
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so a getShuffleMode call right after this sees the new
        // value.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast; the control-bar button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One-track repeat uses its own drawable. Off and all-tracks share the plain repeat drawable
     * and differ only in tint: accent for off, primary for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, while the activity's playlist field is written
     * directly. The preference write makes getRepeatMode return this mode from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant.
     * onDismiss covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onPositiveClick,
                                      DialogInterface.OnCancelListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, onPositiveClick);
        builder.setNegativeButton(android.R.string.cancel, onPositiveClick);
        builder.setOnCancelListener(onDismiss).create().show();
    }

    /**
     * The pause button shows only when the service is playing and is playing this playlist; in
     * every other case the play button shows. Button references are looked up lazily because views
     * may not have been found yet.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the media id is non-empty and a file exists at
     * the service's path for that id. TrackStateTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String mediaId) {
        return cacheService != null && mediaId != null && mediaId.length() > 0
                && new File(cacheService.getPath(mediaId)).exists();
    }

    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The write-settings step for setting sounds. OK opens the system screen for this package with
     * ACTIVITY_REQUEST_CHECK_SETTINGS, and onActivityResult then continues to the storage step
     * with the pending values. Cancel, other buttons and back clear those values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestExtra = position;
        DialogInterface.OnClickListener onPositiveClick
                    = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalnolix.marshmellonewsongs"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CHECK_SETTINGS);
                        break;
                    default:
                        // No action - just dismiss
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onDismiss
                    = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        };
        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanation, onPositiveClick, onDismiss);
    }

    /**
     * Hands the updated playlist to the service. If the service is playing a different
     * version of the same playlist, the updated one is pointed at the track being played.
     */
    private void syncPlaylist(Playlist updatedPlaylist) {
        // Nothing happens without a service or an updated playlist. When the service has no
        // playlist, the updated one is handed over directly, with no index mapping.
        if (service != null && updatedPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.onPlaylistChanged();
                Playlist current = playlist;
                boolean playlistsEqual;
                // If the service holds our exact object, or one equal to it field by field, the
                // updated list counts as ours. It is then handed over as is, apart from the player
                // state.
                if (current == servicePlaylist) {
                    playlistsEqual = true;
                } else if (current != null) {
                    playlistsEqual = ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                            && ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.areEqual(servicePlaylist.title, current.title)
                            && ObjectUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    playlistsEqual = false;
                }
                if (!playlistsEqual) {
                    // The service's list differs from ours, so the updated list is taken only if
                    // it matches the service's playlist; otherwise the service keeps playing its
                    // own list.
                    if (!servicePlaylist.matches(updatedPlaylist)) {
                        return;
                    }
                    // Point the new playlist at the track the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when it still names the playing track in
                    // the service's own list. Otherwise the updated list is searched, first with
                    // equals and then by media id ignoring case, so a reloaded item whose other
                    // fields changed is still found. For example, a playing id A.MP3 and an
                    // updated item a.mp3 at position 4 give index 4.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            if (updatedPlaylist.items != null) {
                                int size = updatedPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(updatedPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String mediaId = currentItem.mediaId;
                                if (updatedPlaylist.items != null && mediaId != null) {
                                    int size = updatedPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (mediaId.equalsIgnoreCase(updatedPlaylist.items.get(n).mediaId)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the updated list, leaves that list's current
                    // index unchanged.
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps play and pause drawn correctly for the rows of the new
                // list.
                updatedPlaylist.playerState = service.getState();
            }
            service.setPlaylist(updatedPlaylist);
            service.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * A swatch color of -1 means none. The primary color then comes from the toolbar theme's
     * primary text color when that attribute resolves, and otherwise stays as it was. The accent
     * starts equal to primary and becomes the theme's secondary text color when the theme
     * resolves.
     */
    private void applyColors(int swatchPrimaryColor) {
        if (swatchPrimaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, theme));
            }
        } else {
            this.primaryColor = swatchPrimaryColor;
        }
        this.accentColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), this.primaryColor);
        }

        // Set play/pause icon colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the other colors here
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode icons start in the accent color; updateShuffleIcon and updateRepeatIcon tint them
        // primary when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream and, for ringtones, a phone. Each failed check shows a long toast and stops.
     * Passing all of them starts SetRingtoneService with the item, the playlist's audio folder and
     * the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getTypeName(ringtoneType);
                        String s = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else {
                        // isPhone is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. Such devices get a message instead of a ringtone, while
                        // notification and alarm sounds still go ahead.
                        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String s = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalnolix.marshmellonewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalnolix.marshmellonewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.dalnolix.marshmellonewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    String s = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                }
            } else {
                String s = getString(R.string.error_no_playlist);
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(ringtoneType);
            String s = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and may be missing from the layout, in which case the text is
     * dropped.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Sets our current index, then looks the item up at the same position in the adapter's
     * playlist. Nothing plays when that item is missing or the service is null. Otherwise the
     * service gets our playlist and a play intent with the index, and binding is requested again
     * when serviceBound is false.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setAutoResume(false);
            Intent intent = new Intent(service.getPlayAction(),
                    null, this, service.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Clearing the cached view makes updateSeekBar treat the title as unset and show the
            // service's now-playing text for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass only types they built themselves.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved title stays current.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an expansion by the playlist manager. A template playlist with our id, owner class
     * and saved modes is handed over through the manager's static current playlist. The intent
     * names the four string arrays holding file names, titles, descriptions and types. The spinner
     * stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio268509_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_ID;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio268509_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio268509_track_files);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio268509_track_titles);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio268509_track_descriptions);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio268509_track_types);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then scrolls to the
     * first row saved by savePlaybackState, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the index of the first visible item
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && service != null) {
                boolean samePlaylist = playlist.matches(service.getPlaylist());
                // Autoplay starts track 0 when the service is stopped, or is paused on another
                // playlist, because && binds tighter than ||. For example, a service paused on our
                // own list stays paused. pendingAutoPlay is cleared either way once the service
                // and playlist are both present.
                if (service.isStopped() || service.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The saved preference wins over both the playlist and the service; with no saved value the
     * default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved preference comes first, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, with -1 from NO_POSITION turned into 0, plus the
     * playlist's player state and current index. It is called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save the index of the first visible item
                    editor.putInt(LIST_INDEX, index);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determine if the audio service is playing the same playlist as
     * is currently being displayed (by this activity).
     *
     * @return True if this activity is playing the currently loaded playlist
     */
    private boolean isPlayingThisPlaylist() {
        return this.service != null
                && this.playlist != null
                && this.playlist.matches(this.service.getPlaylist());
    }

    /**
     * Below API level M, write-settings access needs no user grant, so the check is skipped.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Removes the pending blink and forces the time visible, so stopping never leaves it hidden.
     * Nothing happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.blinkRunnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No telephony service counts as a phone; only a manager reporting PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a ProgressBar in place of the refresh item's action view. If the menu does not exist
     * yet, the request is remembered in startProgressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up afresh on every call. It is enabled only while the service is playing
     * this playlist. Then the maximum is the duration, the times come from the service with -1
     * shown as 0:00, and progressUpdater is scheduled while playing. The title is taken from the
     * service only when trackTitleView was cleared.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only when the service is on our playlist.
                        // Programmatic setProgress calls from the updater and from broadcasts
                        // arrive with fromTouch false.
                        if (fromTouch && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot; the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalnolix.marshmellonewsongs.Audio268509.PlaylistManager.action.SAVE",
            null, this, Audio268509_PlaylistManager.class);
        intent.putExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio268509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting another blink while one is already
     * scheduled.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onPlaylistItemSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an invalid position leaves the menu empty. Each entry uses the
        // position as its item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when isPhone is true, meaning there is no
            // TelephonyManager or the phone type is not PHONE_TYPE_NONE.
            if (this.ringtoneAllowed && isPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268509_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This handles the return from the write-settings screen. If access is now granted and a
     * request is pending, the storage step runs with the saved group and position; otherwise the
     * pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CHECK_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands our playlist to the service and starts it at our current
     * index, or at 0 when there is no playlist, so pressing play switches the service to this
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Handle Play button
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    Intent intent = new Intent(this.service.getPlayAction(),
                            null, this, this.service.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            // Handle Pause button
            else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(this.service.getPauseAction(),
                            null, this, this.service.getClass());
                    startService(intent);
                }
            }

            // Handle Stop button
            else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays our list. Otherwise
                // only our current index moves and the rows are redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.service.getPreviousAction(),
                            null, this, this.service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String s = getString(R.string.error_no_playlist);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.service.getNextAction(),
                            null, this, this.service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String s = getString(R.string.error_no_playlist);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, reading the current mode from
                // preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position. An id of -1 comes from menu items this class
        // did not add, and those go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // For each sound type, when write-settings access is held the storage step runs and
            // the inner break leaves the switch. Otherwise the write-settings dialog comes first,
            // and onActivityResult resumes the request later.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_RINGTONE, position);
                        break;
                    }
                    requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_NOTIFICATION, position);
                        break;
                    }
                    requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_ALARM, position);
                        break;
                    }
                    requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty now-playing text falls back to the activity title from
                            // ActivityTitles.
                            String msg = buildNowPlayingText(audioItem);
                            String text = msg.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
                                    : msg;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads this pending item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only items that are cacheable and are not live streams are downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The last argument matches the EXTRA_AUTOPLAY value of the fallback
                            // intent: true here, false for a plain download.
                            cacheService.download(audioItem.mediaId, false, true);
                        } else {
                            Intent intent = new Intent("com.dalnolix.marshmellonewsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.mediaId);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.mediaId, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.dalnolix.marshmellonewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.mediaId);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String mediaId = audioItem.mediaId;
                        // A cancel is sent to FileDownloader through the cache service's context,
                        // and only while the item is downloading.
                        if (cacheService.cache != null && mediaId != null && mediaId.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cache.getStatus(mediaId);
                            if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.dalnolix.marshmellonewsongs.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra(EXTRA_FROM_URI, mediaId);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_PLAY:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_CACHED:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays our list and the position is its
                // current track.
                if (service != null && playlist != null
                        && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.retryCount = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (service != null && playlist != null
                        && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.retryCount = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;

            case MENU_GROUP_RESTART:
                if (service != null && playlist != null) {
                    boolean changed;
                    // Restarting the current track seeks to 0 and resets the cache service's
                    // stored value for its media id. For any other track only the stored value is
                    // reset, which needs the cache service. Rows are redrawn when anything
                    // changed.
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.retryCount = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setValue(playlist.getMediaId(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setValue(playlist.getMediaId(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.mediaId);
                            break;
                        }
                        Intent intent = new Intent("com.dalnolix.marshmellonewsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.mediaId);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and decides where the playlist comes from. Saved state restores the
     * info-dialog fields, the title and the menu flags. Then, unless the manager is already
     * loading, an expandable playlist is requested from the manager and any other is built
     * directly from the four string arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio268509_activity_title);
        // The music controls are inflated into the stub; NO_ID leaves the inflated view with the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Create the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Make RecyclerView more efficient
        recyclerView.setHasFixedSize(true);

        // Create a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The search compares our full class name with the package name, a dot and each array
        // entry, so entries are names relative to the package. The first match wins.
        if (this.activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String ourClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            boolean found = false;
            for (int i = 0, length = activityClasses.length; !found && i < length; ++i) {
                if (ourClassName.equals(packageName + activityClasses[i])) {
                    found = true;
                    this.activityIndex = i;
                }
            }
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, whether or not state was restored.
        pendingAutoPlay = false;

        // When a load is already under way, for example across recreation, no new request is sent.
        // The result arrives by broadcast, and the spinner is restored if an expansion is running.
        if (!Audio268509_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While the info dialog is showing or being restored, the age limit passed is 0
                // instead of one day.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = PLAYLIST_ID;
                builder.sourceType = Playlist.PlaylistBuilder.BuilderState.FROM_RESOURCES;

                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio268509_track_files),
                        res.getStringArray(R.array.Audio268509_track_titles),
                        res.getStringArray(R.array.Audio268509_track_descriptions),
                        res.getStringArray(R.array.Audio268509_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; a recreated activity keeps the values
                // restored above.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio268509_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adHolder);

        // Get current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the toolbar theme colors are used.
        applyColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     * Both OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels and
     * forgets any running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoFetchTask != null) {
                            trackInfoFetchTask.cancel(true);
                            trackInfoFetchTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either shown as an always-visible action or removed. The refresh item is
     * kept only when needRefreshAction is set. Keeping refreshMenuItem lets showRefreshProgress
     * swap in the spinner, including one requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make Share icon visible?
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only add Refresh button if the playlist is expandable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoFetchTask != null) {
            trackInfoFetchTask.cancel(true);
            trackInfoFetchTask = null;
        }
        pendingTrackInfoItem = null;
        service = null;
    }

    /**
     * result marks items handled here; anything not handled goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                result = true;
                String msg = "";
                // When the service has a track, its now-playing text is used unless it is empty or
                // the no_track string, and web links add their media id. With no service track,
                // our current item's text is used. Anything still empty falls back to the activity
                // title.
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.mediaId;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                result = true;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                break;

            default:
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Saving here keeps the list position and current track across leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it sets the title, or track_has_no_title
     * when the title is empty. The artist, album, year, stream-status and description sections are
     * shown only when their field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        String msg = getString(R.string.track_has_no_title);
                        text.setText(msg);
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Use scrollTo to restore vertical scroll position
                        final ScrollView container = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the description has been laid out;
                        // before layout the content height is not known.
                        if (container != null) {
                            container.post(new Runnable() {
                                @Override
                                public void run() {
                                    container.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, the pending item decides which fetch runs. Live streams use
            // CacheInfoTask, except that a null id or one equal to lastBadHtml shows empty info
            // directly. Files packed as assets use FileInfoTask on an AssetFileDescriptor, and
            // other items use StreamInfoTask with the media id.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.mediaId)) {
                        pendingTrackInfoItem = item;
                        CacheInfoTask.OnCompleteListener listener = new CacheInfoTask.OnCompleteListener() {
                            @Override
                            public void onComplete(TrackInfo trackInfo) {
                                showTrackInfoFor(item, trackInfo);
                            }
                        };
                        CacheInfoTask task = new CacheInfoTask(listener);
                        trackInfoFetchTask = task;
                        task.execute(item.mediaId);
                    } else {
                        showTrackInfoFor(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    FileInfoTask.OnCompleteListener listener = new FileInfoTask.OnCompleteListener() {
                        @Override
                        public void onComplete(final AudioItem metadata) {
                            trackInfoFetchTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Null metadata falls back to the item's own title,
                                        // artist, album and year; the description always comes
                                        // from the item.
                                        AudioItem source = metadata != null ? metadata : item;
                                        trackInfoTitle = source.title;
                                        trackInfoArtist = source.artist;
                                        trackInfoAlbum = source.album;
                                        trackInfoYear = source.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoFetchTask = task;
                        try {
                            String mediaId = item.mediaId;
                            String folder = playlist.audioFolder;
                            // Asset path example: folder audio and media id a.mp3 give
                            // audio/a.mp3. A null or empty folder uses the id alone.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + mediaId : mediaId;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows the dialog, with the
                            // title only and no status text.
                            e.printStackTrace();
                            trackInfoFetchTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoFor(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoFetchTask = task;
                        task.execute(item.mediaId);
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next main-thread pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu entries matching the saved shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check proper Shuffle menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check proper Repeat menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the group id set by requestStoragePermission. On a grant, the stored
     * position gets that sound type. The pending values are cleared afterwards, whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Applies to expandable playlists coming back from stopped. An EXPANDED stored status re-runs
     * the expansion, SAVED reloads with the one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio268509_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saveState) {
        super.onRestoreInstanceState(saveState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise the last saved
     * value is written again.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingTrackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with its START action and the cache service, once per start.
     * Registers any of the three receivers that are not yet registered. Then syncs the seek bar,
     * which stays disabled until the service connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalnolix.marshmellonewsongs.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Establish broadcast receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. Saves an expandable playlist unless a save is running, cancels the state
     * task, unbinds both services and unregisters the receivers. Drops cached views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio268509_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the async task for updating icons
        if (this.stateTask != null) {
            stateTask.cancel(true);
            stateTask = null;
        }

        // Both bindings were requested in onStart, whether or not their connections have arrived.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means the swatch gave no dark vibrant color, which leaves the control background as it
     * is.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int primaryColor) {
        if (darkVibrantColor != -1) {
            this.toolbarColor = darkVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Receiver for broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both take the manager's current playlist and reapply the saved
         * repeat and shuffle modes over its stored ones. They then sync it to the service, redraw
         * the list and update the icons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced: the service counts as ours when it has
                // no playlist or one matching the list shown until now.
                boolean wePlayThisPlaylist = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));

                // Update list of tracks for activity
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio268509_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service playlist
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // Save new playlist to storage
                    savePlaylist();

                    if (wePlayThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                    updateSeekBar();

                    // A load that finds the service paused on our list restores the blinking time.
                    if (service != null && isPlayingThisPlaylist()
                            && service.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }

            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no stored playlist, the list is built anew from resources through an
                // expansion.
                expandPlaylist();
            }

            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean wePlayThisPlaylist = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));

                // Update list of tracks for activity
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio268509_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (wePlayThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            }

            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.dalnolix.marshmellonewsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Existing playlist can still be played; just dismiss the refresh progress
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Preparing shows pause and 0:00. Stopped resets the bar and blanks the title unless it is
         * no_track. Playing re-syncs the seek bar. Paused shows play and starts the blink. Every
         * state change redraws the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            String action = intent.getAction();

            // If the service isn't playing this playlist, ignore the message
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Handle track state change messages
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String value = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                switch (AudioService.State.valueOf(value)) {
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Handle track position change messages
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalnolix.marshmellonewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            // Handle NowPlaying text change messages
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                message = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped is replaced by a blank unless the current title is already no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (service != null && service.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }

            // Handle error message
            else if (BROADCAST_ERROR.equals(action)) {
                message = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache and audio services.
     */
    private final class TrackStateTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields from a
         * background thread.
         */
        Audio268509 activity;

        /**
         * Each playlist item with a cache entry is checked. A cached flag is cleared when storage
         * is not mounted or the file is gone. A queued, cacheable, non-live item is downloaded
         * when wifi is connected. A PLAYING or STREAMING entry that is not the service's current
         * track becomes STOPPED. The current track then gets STREAMING, PLAYING or PAUSED. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean wifi = NetworkCheck.isWifiConnected();
                if (activity.service != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.service.getPlaylist());
                    AudioItem nowPlayingItem
                            = playingThisPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaId = item.mediaId;
                            // Media ids are compared after AudioItem.normalizeMediaId, ignoring
                            // case. When the service plays another list, nowPlayingItem is
                            // AudioItem.empty().
                            boolean sameMediaId = nowPlayingItem != null
                                && item.mediaId != null && nowPlayingItem.mediaId != null
                                && AudioItem.normalizeMediaId(item.mediaId)
                                    .equalsIgnoreCase(AudioItem.normalizeMediaId(nowPlayingItem.mediaId));
                            if (activity.cacheService.contains(mediaId)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(mediaId);
                                if (cacheInfo.isCached && !(mounted && activity.isCachedFileAvailable(mediaId))) {
                                    activity.cacheService.setCached(mediaId, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheInfo.status;
                                if (wifi && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.mediaId, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                            || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !sameMediaId)) {
                                    activity.cacheService.setStatus(mediaId, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && sameMediaId) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(mediaId, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(mediaId, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(mediaId, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only stale cached flags are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaId = item.mediaId;
                            if (activity.cacheService.contains(mediaId)
                                    && activity.cacheService.getItem(mediaId).isCached
                                    && !(mounted && activity.isCachedFileAvailable(mediaId))) {
                                activity.cacheService.setCached(mediaId, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
