/*
 * Reads tag metadata from a URL in the background, using FileInfoTask's shared helpers to read the
 * tags and to release the retriever, and hands the resulting item, or null, to a FileInfoTask
 * listener.
 */
package com.dalnolix.marshmellonewsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year from a web audio file, given its URL. Results as in
 * FileInfoTask, and they go to the same kind of listener.
 */
public class StreamInfoTask extends FetchTask<String, AudioItem> {

    private final FileInfoTask.OnCompleteListener listener;

    public StreamInfoTask(FileInfoTask.OnCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries only the retriever's own headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return FileInfoTask.readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failure to open or read the source reaches the listener as a null item, so
            // listeners must handle null.
            return null;
        } finally {
            // Runs on both the success and the failure path, so the native retriever is freed
            // whichever way the read ends.
            FileInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        listener.onComplete(result);
    }
}
