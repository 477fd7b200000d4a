/*
 * Runs one SHOUTcast status lookup as an AsyncTask. doInBackground derives the 7.html URL from the
 * stream URL, reads up to about 8 KB and parses it with StreamMetadata.parse, storing an error
 * code when that fails. onPostExecute then calls the listener on the main thread with either the
 * metadata or the original URL and that code. The second constructor adapts a
 * TrackInfoTask.Listener so that every error arrives as StreamMetadata.empty().
 */
package com.obrerix.dubapps;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its SHOUTcast server: the 7.html page at the root of the
 * stream's host. A page that cannot be read as that page is error -1, a server that has none is
 * error -3, and a failed connection is error -2.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {

    public static final int ERROR_UNREADABLE_PAGE = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_NO_PAGE = -3;

    /** Told the stream's status, or the stream URL and the error code when there is none. */
    public interface TrackLoadListener {
        void onTrackLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    /**
     * url and error are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards; error has meaning only when the result is null.
     */
    private final TrackLoadListener listener;
    private String url;
    private int error;

    public RemoteTrackInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    /** For a listener that only takes the result: on an error it gets StreamMetadata.empty(). */
    public RemoteTrackInfoTask(final TrackInfoTask.Listener listener) {
        this(new TrackLoadListener() {
            @Override
            public void onTrackLoaded(StreamMetadata metadata) {
                listener.onTrackInfo(metadata);
            }

            @Override
            public void onError(String url, int code) {
                listener.onTrackInfo(StreamMetadata.empty());
            }
        });
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(url);
        HttpURLConnection connection = null;
        try {
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server sends the page only to a browser; to others it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and each read wait at most 10 s, so a stalled server ends as error -2.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_PAGE;
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // The size is checked before each write, so with full 1024-byte reads the loop
                // stops after eight reads, at 8192 bytes.
                for (int read; (read = in.read(buffer)) > 0 && text.size() < 8192; )
                    text.write(buffer, 0, read);
            }
            // ISO-8859-1 maps every byte to one char, so decoding never fails.
            StreamMetadata metadata = StreamMetadata.parse(new String(text.toByteArray(), StandardCharsets.ISO_8859_1));
            if (metadata == null)
                error = ERROR_UNREADABLE_PAGE;
            return metadata;
        } catch (IOException | RuntimeException e) {
            error = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null)
            listener.onTrackLoaded(metadata);
        else
            listener.onError(url, error);
    }
}
