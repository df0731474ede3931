/*
 * Runs download requests one after another on the IntentService worker thread, while
 * onStartCommand records cancels at once on the main thread in a shared map that the worker polls.
 * Each request broadcasts its outcome locally under the action prefix plus a result name:
 * CANCELLED, DOWNLOADING, repeated PROGRESS, then DOWNLOADED or ERROR. Data is streamed into a
 * ".part" file beside the target and renamed onto it only after a complete, uncancelled transfer.
 */
package com.norterio.anittaatencion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per request to its target path, one request at a time. Each reply
 * carries the request's extras, the cache file name among them. CANCEL ends the running download
 * of its URI and any queued one requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Only its action matters; its URI and timestamp extras say which requests it ends.
     */
    private static final String ACTION_CANCEL = "com.norterio.anittaatencion.FileDownloader.action.CANCEL";
    /**
     * Replies use this prefix plus a result name, so a receiver registers one action per result it
     * wants.
     */
    private static final String BROADCAST = "com.norterio.anittaatencion.FileDownloader.broadcast.";

    /**
     * Time of the last cancel per URI. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here rather than in onHandleIntent because the worker may be busy with the very
        // download being cancelled; the read loop polls the map.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra("com.norterio.anittaatencion.extra.TIMESTAMP", 0));
        }
        // The CANCEL intent is still queued through super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return true if a cancel for the URI came at or after the request's time
     */
    private boolean isCancelled(String uri, long timestamp) {
        // Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or 2000 but not by
        // one stamped 900, so a newer request for the same URI still runs.
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void reply(String result, Intent job) {
        // putExtras copies the job's extras, so every reply carries the request's URI, path and
        // other extras back to the receiver.
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(job);
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.norterio.anittaatencion.extra.TIMESTAMP", 0);
        // A request cancelled while it waited in the queue is answered without opening a
        // connection.
        if (isCancelled(uri, timestamp)) {
            reply("CANCELLED", intent);
            return;
        }
        reply("DOWNLOADING", intent);
        String path = intent.getStringExtra("com.norterio.anittaatencion.extra.TO_PATH");
        // The file is written beside the target and takes its place once complete.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.norterio.anittaatencion.extra.ACCEPT_HEADER"));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, e.g. 404 or 304.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code);
            // A page served in place of the file is refused, e.g. text/html.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.norterio.anittaatencion.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare media type is compared: "text/html; charset=UTF-8" becomes
            // "text/html", so the list must hold lower-case types without parameters.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);
            // -1 when the server sends no length; progress then reports a total of 0.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read returns, so a cancel takes effect at the next block.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out at most twice a second, and first with the first block.
                    long now = System.currentTimeMillis();
                    if (now - reported >= 500) {
                        reported = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.norterio.anittaatencion.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.norterio.anittaatencion.extra.TOTAL_BYTES", total > 0 ? total : 0);
                        reply("PROGRESS", progress);
                    }
                }
            }
            if (cancelled) {
                // The streams are closed by now, so the partial file can be removed.
                part.delete();
                reply("CANCELLED", intent);
                return;
            }
            File target = new File(path);
            // Any older copy is removed first so the rename has nothing in its way; between these
            // steps the target is briefly absent.
            target.delete();
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + path);
            reply("DOWNLOADED", intent);
        } catch (IOException e) {
            // Also reached when the rename fails; the error reply carries the exception message.
            part.delete();
            Intent error = new Intent(intent);
            error.putExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE", e.getMessage());
            reply("ERROR", error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
