/*
 * Subclasses fetch in doInBackground, using connect for http and readTags for the audio bytes.
 * onPostExecute then passes the single result to the listener, the callback or both, whichever is
 * non-null.
 */
package com.norterio.anittaatencion;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The common type of the track-info tasks. Each fetches one track's details in the background and
 * reports them once, on the main thread, to the listener it was made with; a cancelled task
 * reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /**
     * 15 s, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final OnMetadataAvailableListener listener;
    private final TrackInfoCallback callback;

    TrackInfoTask(OnMetadataAvailableListener listener, TrackInfoCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Either receiver may be null; StreamMetadataTask's constructors each set only one.
        if (listener != null) {
            listener.onMetadataAvailable(metadata);
        }
        if (callback != null) {
            callback.onTrackInfo(metadata);
        }
    }

    /** An http connection that gives up on a silent server instead of waiting for ever. */
    static HttpURLConnection connect(String url) throws IOException {
        // openConnection only prepares the request and sends nothing, so the timeouts set here
        // take effect. A url whose connection is not an HttpURLConnection fails the cast with
        // ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * The title, artist, album and year tags of the audio in fd, from offset for length bytes.
     * Missing tags are "". A source the retriever cannot read gives TrackMetadata.empty().
     */
    static TrackMetadata readTags(FileDescriptor fd, long offset, long length) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd, offset, length);
            return new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            try {
                // release frees the retriever on every path; its IOException is only logged, so
                // the result already chosen is still returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing key; this turns it into "".
        return value != null ? value : "";
    }
}
