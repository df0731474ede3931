/*
 * Marks one record as downloaded in a named cache file. It reads the file name, key and local path
 * from the request and updates the map AudioCacheService has registered for that file, or loads
 * the file when no map is registered. The map is written back through AudioCacheSaver.save, and a
 * local broadcast ending in SAVED or ERROR carries all of the request's extras back. A file that
 * does not exist yet starts from an empty map; any other read failure skips the update.
 */
package com.norterio.anittaatencion;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the service's current one: the file's
 * registered map, or the file itself, gets the record marked downloaded, and the file is saved.
 * Started as a foreground service, so it enters the foreground as each request arrives.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The notification the saver and updater show while they run, on the service's channel.
     */
    static Notification buildNotification(Context context) {
        // The notification uses the "audio_cache" channel id. It is ongoing, so the user cannot
        // swipe it away while either service runs in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra name differs from the FILENAME extra that AudioCacheSaver reads.
        String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norterio.anittaatencion.extra.KEY");
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so the service's copy in memory and the file
            // stay the same. Otherwise the file is the only source.
            if (map == null)
                map = load(file);
            // Path, downloaded flag and state are set together, so the record reads as a finished
            // download on all three.
            map.setFilePath(key, intent.getStringExtra("com.norterio.anittaatencion.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // result stays "ERROR" when the write fails or when any step above throws.
            if (AudioCacheSaver.save(file, map))
                result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // An unreadable file is left as it is and ERROR is replied.
        }
        // The request's extras go back with the reply, autoplay ones included.
        Intent reply = new Intent("com.norterio.anittaatencion.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including file name, key and path, so a
        // receiver can match the reply to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * @return the map in the file, or an empty one if there is no file yet
     */
    private static AudioCacheMap load(AtomicFile file) throws IOException {
        // try-with-resources closes the stream after reading. An IOException other than a missing
        // file propagates, and onHandleIntent then replies ERROR.
        try (InputStream in = file.openRead()) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // openRead throws FileNotFoundException when neither the file nor its backup exists,
            // which is the normal case for a first download.
            return new AudioCacheMap(null);
        }
    }
}
