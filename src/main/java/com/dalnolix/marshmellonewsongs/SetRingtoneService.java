/*
 * Runs each request on the IntentService's worker thread, one at a time. It first picks the shared
 * folder that matches the ringtone type, then copies the sound there from the app's assets or from
 * a URL. Next it replaces any media store row for that path and sets the resulting URI, or a file
 * URI if the store gives none, as the system default. Any exception in these steps becomes a
 * single ERROR broadcast, so a caller always gets exactly one result broadcast per request.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a bundled track, or downloads a web file, into the shared Ringtones, Notifications or
 * Alarms folder, adds it to the media store and makes it the default sound of that type. The
 * result is broadcast as RINGTONE_SET (with the sound's URI) or ERROR (with a message).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and broadcast actions are all namespaced under the class name, so senders and
     * receivers must use these exact strings.
     */
    private static final String PREFIX = "com.dalnolix.marshmellonewsongs.SetRingtoneService";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
    private static final String EXTRA_URI = PREFIX + ".URI";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        // The result intent carries the default category so that receivers whose filters list it
        // will match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Notification and alarm types map to their own folders; any other value, including
            // the default ringtone type, falls through to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists, so its result is not checked; a
            // folder that truly cannot be made shows up as an exception when the file is opened
            // below.
            dir.mkdirs();
            // Example: "audio/a.ogg" or "http://host/music/a.ogg" both give "a.ogg"
            String name = Uri.parse(item.mediaId).getLastPathSegment();
            File file = new File(dir, name);
            // Assets are opened at mediaId itself, or under the folder when one is given, e.g.
            // folder "tones" and mediaId "a.ogg" give "tones/a.ogg"; anything else is fetched from
            // the web. A file of the same name already in the folder is overwritten.
            copy(item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.mediaId
                    : folder + "/" + item.mediaId) : open(item.mediaId), file);

            String path = file.getAbsolutePath();
            // Takes the text after the last dot and lower-cases it, e.g. "A.OGG" gives "ogg"; with
            // no dot lastIndexOf is -1, so the whole name is used.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // getMimeTypeFromExtension returns null for an extension it does not know, and the row
            // is then stored without a MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // Exactly one of the three sound flags is true, matching the folder chosen above, and
            // IS_MUSIC is cleared so the sound stays out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri uri = null;
            try {
                // A row left by an earlier copy of the same file is replaced
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = getContentResolver().insert(table, values);
            } catch (RuntimeException e) {
                // The media store may refuse the row (a raw path on Android 10+, a row it will not
                // delete): the file itself is still the sound
                e.printStackTrace();
            }
            // The file URI is the fallback when the insert failed or returned null, so the default
            // is set either way.
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_URI, uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Some exceptions have no message, so toString is used to keep at least the exception
            // class in the text shown to the user.
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            result.setAction(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error, detail));
        }
        sendBroadcast(result);
    }

    /**
     * Timeouts are in milliseconds: 10 s to connect and 30 s between reads. For HTTP, an error
     * status makes getInputStream throw, which sends the request to the error path.
     */
    private static InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    /**
     * The nested finally blocks close the output before the input, and close the input even when
     * the output file cannot be created.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
