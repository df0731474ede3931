/*
 * Takes a cache file name from the request, looks up the map AudioCacheService has registered
 * under that name, writes it through an AtomicFile, and broadcasts SAVED or ERROR locally with the
 * file name. onStartCommand puts the service in the foreground, using the notification it shares
 * with AudioCacheUpdater, before IntentService queues the intent for onHandleIntent on its worker
 * thread. AudioCacheUpdater also calls save directly, so both services write cache files the same
 * way.
 */
package com.norterio.anittaatencion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file in the app's files. Started as a
 * foreground service, so it enters the foreground as each request arrives.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheUpdater.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // With no registered map the && stops before save, so the file on disk is left alone and
        // ERROR is broadcast.
        boolean saved = map != null && save(new AtomicFile(getFileStreamPath(fileName)), map);
        Intent reply = new Intent(saved ? "com.norterio.anittaatencion.AudioCacheSaver.broadcast.SAVED"
                : "com.norterio.anittaatencion.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.norterio.anittaatencion.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes the map whole or not at all.
     * @return true if the file was written
     */
    static boolean save(AtomicFile file, AudioCacheMap map) {
        FileOutputStream out = null;
        try {
            // If startWrite throws, out stays null and there is nothing to roll back. finishWrite
            // commits the new content in place of the old file. failWrite drops the partial write,
            // so a failure while writing leaves the previous file readable.
            out = file.startWrite();
            map.write(out);
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            if (out != null)
                file.failWrite(out);
            return false;
        }
    }
}
