/*
 * Fetches a live stream server's status page from the stream URL and turns it into a TrackInfo
 * with listener counts, bitrate and the current title. doInBackground does the network work and
 * calls parse, and onPostExecute hands the result, possibly null, to the listener given at
 * construction.
 */
package com.dalnolix.marshmellonewsongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page (http://host:port/7.html) of a live stream. Its body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * where the song title may itself contain commas. The result is null when the server cannot be
 * reached or does not answer, and TrackInfo.empty() when the page does not parse.
 */
public class CacheInfoTask extends FetchTask<String, TrackInfo> {

    public interface OnCompleteListener {
        void onComplete(TrackInfo trackInfo);
    }

    private final OnCompleteListener listener;

    public CacheInfoTask(OnCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // The status page sits on the same host and port as the stream; a URL with no explicit
            // port yields -1, which makes the new URL use the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // Five-second connect and read limits keep a dead server from holding the task; a
            // timeout is an IOException and gives null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast servers answer 7.html only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks and the lines are joined with nothing between
                    // them, which does no harm because parse strips tags and splits on commas.
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(body.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onComplete(result);
    }

    /**
     * Example: "<html><body>12,1,25,100,10,128,Song, Title</body></html>" gives 12 current
     * listeners, online, peak 25, max 100, 10 unique, 128 kbps and "Song, Title".
     */
    static TrackInfo parse(String html) {
        // Tags are removed before splitting, and the limit of 7 leaves every comma after the sixth
        // inside the title. A body such as "12,1,25" gives fewer than seven fields and so
        // TrackInfo.empty(), and a non-number in any of the first six fields gives the same.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            TrackInfo info = new TrackInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
