/*
 * Fetches a SHOUTcast /7.html status page on a background thread and turns its comma-separated
 * line into TrackMetadata. Either of two listeners gets the outcome: an
 * OnMetadataAvailableListener handed to the TrackInfoTask superclass, or a ResultListener called
 * from onPostExecute. Failures are recorded by fail() during the background work and reported on
 * the main thread just before the empty result.
 */
package com.norterio.anittaatencion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page, SHOUTcast's /7.html, whose body is
 * one line: current listeners, status, peak, maximum and unique listeners, bitrate and song title,
 * separated by commas. A page that cannot be had or read gives TrackMetadata.empty(); a
 * ResultListener hears the error first.
 */
final class MetadataTask extends TrackInfoTask<String> {

    /** The page is not a status line. */
    private static final int ERROR_NOT_STATUS = -1;
    /** The page could not be fetched. */
    private static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an http error. */
    private static final int ERROR_HTTP = -3;

    /** Hears the status, after any error. */
    interface ResultListener {
        void onResult(TrackMetadata metadata);

        /** -1 and -3 come with the page's text. A listener that leaves this out ignores errors. */
        default void onError(String text, int code) {
        }
    }

    private final ResultListener resultListener;
    private String errorText;
    /**
     * Zero until fail() runs; set on the background thread and read in onPostExecute.
     */
    private int errorCode;

    MetadataTask(OnMetadataAvailableListener listener) {
        super(listener, null);
        this.resultListener = null;
    }

    MetadataTask(ResultListener listener) {
        super(null, null);
        this.resultListener = listener;
    }

    /** uris[0] is the stream's address; the status page is at the root of its server. */
    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            HttpURLConnection connection = connect(new URL(new URL(uris[0]), "/7.html").toString());
            // SHOUTcast sends the stream itself to anything but a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int status = connection.getResponseCode();
                // Statuses from 400 up take their body from the error stream, which can be null,
                // giving empty text.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String page = in != null ? readText(in) : "";
                // Any status but 200 counts as an HTTP error, redirects and 204 included.
                if (status != HttpURLConnection.HTTP_OK) {
                    return fail(page, ERROR_HTTP);
                }
                TrackMetadata metadata = parse(page);
                return metadata != null ? metadata : fail(page, ERROR_NOT_STATUS);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed address lands here too, as MalformedURLException is an IOException; a
            // null message becomes the text "null".
            return fail(String.valueOf(e.getMessage()), ERROR_UNREACHABLE);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (resultListener != null) {
            // The error comes first, then onResult with the empty metadata, then the superclass's
            // handling.
            if (errorCode != 0) {
                resultListener.onError(errorText, errorCode);
            }
            resultListener.onResult(metadata);
        }
        super.onPostExecute(metadata);
    }

    private TrackMetadata fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return TrackMetadata.empty();
    }

    /**
     * The status in a 7.html page, or null when its text (tags aside) is not such a line. Page
     * "<body>12,1,40,100,9,128,A, B</body>" gives 12 listeners, online, peak 40, max 100, 9
     * unique, 128 kbit/s, song "A, B".
     */
    static TrackMetadata parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 leaves any commas of the song
        // title inside the last field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Fields are reordered for the constructor: title, then status, current, unique, peak
            // and maximum listeners, and bitrate.
            return new TrackMetadata(fields[6].trim(), number(fields[1]), number(fields[0]),
                    number(fields[4]), number(fields[2]), number(fields[3]), number(fields[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is held in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
