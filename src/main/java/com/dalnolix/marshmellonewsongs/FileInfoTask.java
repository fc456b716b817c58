/*
 * Runs MediaMetadataRetriever over an asset's byte range on a worker thread and passes the result
 * of readMetadata to the listener on the main thread. The task owns the descriptor: the retriever
 * and the descriptor are both released in finally, whether reading succeeds or fails, so the
 * caller must not use the descriptor afterwards.
 */
package com.dalnolix.marshmellonewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year from a bundled track. The result is a new AudioItem holding
 * only those fields, or null when the file has none of them or cannot be read.
 */
public class FileInfoTask extends FetchTask<AssetFileDescriptor, AudioItem> {

    public interface OnCompleteListener {
        void onComplete(AudioItem metadata);
    }

    private final OnCompleteListener listener;

    public FileInfoTask(OnCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's bytes within the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        // AsyncTask calls this only when the task was not cancelled.
        listener.onComplete(result);
    }

    /**
     * Year falls back to the date tag, cut to its year (e.g. "20100101T000000.000Z" gives "2010").
     */
    static AudioItem readMetadata(MediaMetadataRetriever retriever) {
        AudioItem item = new AudioItem();
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (item.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date of four characters or fewer is kept whole, so "2010" stays "2010".
            item.year = date != null && date.length() > 4 ? date.substring(0, 4) : date;
        }
        if (item.title == null && item.artist == null && item.album == null && item.year == null) {
            return null;
        }
        return item;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
