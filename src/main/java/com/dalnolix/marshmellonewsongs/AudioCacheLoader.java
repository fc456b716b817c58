/*
 * Runs on the IntentService worker thread, so reading the file stays off the main thread. It opens
 * the named file in app storage, parses it with AudioCacheMap.read, and broadcasts the result
 * together with the file name that the request carried.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME (AudioCacheMap.read) and reports LOADED with the map as AUDIO_CACHE,
 * or ERROR, to this app only.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME");
        Intent broadcast = new Intent("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.LOADED");
        try {
            // AtomicFile.openRead first restores a backup left by an interrupted write, so a
            // half-written file is never read.
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new AtomicFile(getFileStreamPath(filename)).openRead()));
            try {
                broadcast.putExtra("com.dalnolix.marshmellonewsongs.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // No file yet (first start) loads as an empty cache, so the service still adopts this name.
            broadcast.putExtra("com.dalnolix.marshmellonewsongs.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            // FileNotFoundException is caught above because it is itself an IOException; any other
            // read or format failure switches the action to ERROR and sends no map.
            broadcast.setAction("com.dalnolix.marshmellonewsongs.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.dalnolix.marshmellonewsongs.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
