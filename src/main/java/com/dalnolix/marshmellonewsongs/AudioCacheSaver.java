/*
 * Runs on the IntentService worker thread. It takes the map and the file name from the intent,
 * writes through AtomicFile in AudioCacheMap's stream format, and broadcasts the outcome with the
 * same file name so the requester can match it.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME (AudioCacheMap.write) and reports SAVED or
 * ERROR to this app only. AtomicFile keeps the old file until the new one is complete.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.dalnolix.marshmellonewsongs.extra.AUDIO_CACHE");
        AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        FileOutputStream out = null;
        String result = "SAVED";
        try {
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            cache.write(data);
            // flush pushes the buffered bytes into out before finishWrite, which syncs and closes
            // out and then drops the backup; without the flush, a truncated file would be
            // committed.
            data.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            // out stays null when startWrite itself failed; otherwise failWrite discards the
            // partial file and restores the previous one.
            if (out != null) {
                file.failWrite(out);
            }
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalnolix.marshmellonewsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
