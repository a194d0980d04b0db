/*
 * Runs on a background thread. It works out the status page address from the stream URL, fetches
 * the page, and turns its comma list into a TrackInfo for the callback. Any network, format or
 * number failure gives the shared empty TrackInfo.
 */
package com.sylarel.tickingclocksounds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the SHOUTcast (v1) status page "/7.html" of a live stream's server. */
class TrackInfoLoader extends TrackInfoTask<String> {

    interface PlaylistListener {
        void onPlaylistReady(TrackInfoPage page);
        void onPlaylistError(String html, int code);
    }

    TrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's scheme, host and port and replaces the path; a stream URL with no
            // port passes -1, which means the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            connection.setRequestMethod("GET");
            // SHOUTcast serves 7.html only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is 5 seconds, so a silent server soon ends in the empty result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped as the lines are joined.
                    html.append(line);
                }
            } finally {
                reader.close();
            }

            // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
            String[] fields = html.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields means the page is not the expected list.
            if (fields.length < 7) {
                return TrackInfo.empty();
            }
            TrackInfo trackInfo = new TrackInfo(fields[6]);
            // Fields are taken in page order, so field 0 is the current listeners and field 1 the
            // status; a field that is not a number throws and ends in the empty result.
            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.streamStatus = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
            return trackInfo;
        } catch (Exception e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
