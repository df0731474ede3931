package com.norterio.anittaatencion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for downloading, saving, loading, merging and deleting audio cache description files.
 * The backbones of final audio cache files are in {@link AudioCacheMap}
 */
public class AudioCacheService extends Service implements CacheRequest {
    /**
     * Cache maps shared between instances, keyed by cache file name.
     * See {@link AudioCacheService#registerCacheMap(String, AudioCacheMap)}.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private String currentFile = "";
    private String savingFile;
    private String pendingFile = "";
    private long lastSaveTime;
    private long lastChangeTime;
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> queuedFiles;
    private int activeDownloads;

    /**
     * {@link AudioCacheMap} instance associated with this service.
     */
    AudioCacheMap cacheMap;

    /**
     * Optional external status listener for whoever is using this service.
     */
    private CacheRequest.StatusListener externalListener;

    /**
     * Starts the updater service to mark a download in a cache file other than the current one.
     * @param cacheFile the cache file the download belongs to
     * @param remote the remote URI of the downloaded file
     * @param localPath the local path of the downloaded file
     * @param sourceIntent the intent whose extras are passed on, if any
     */
    private void startUpdater(String cacheFile, String remote, String localPath, Intent sourceIntent)
    {
        // Nothing is started unless the cache file, remote URI and local path are all non-empty.
        if (cacheFile == null || cacheFile.isEmpty())
            return;

        if (remote == null || remote.isEmpty())
            return;

        if (localPath == null || localPath.isEmpty())
            return;

        // ContextCompat starts it as a foreground service on API 26 and later. There it must call
        // startForeground soon after starting.
        Intent intent = new Intent("com.norterio.anittaatencion.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);

        // Source extras are copied first, so the three keys below overwrite any of the same name.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.norterio.anittaatencion.extra.AUDIO_CACHE_FILENAME", cacheFile);
        intent.putExtra("com.norterio.anittaatencion.extra.KEY", remote);
        intent.putExtra("com.norterio.anittaatencion.extra.PATH", localPath);
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Associates a map with a cache file name, or removes the association if the map is null.
     * @param fileName the name of the cache file, also used as the key.
     * @param mapToRegister the map to be mapped to the key
     */
    public static void registerCacheMap(String fileName, AudioCacheMap mapToRegister)
    {
        // Null or empty names are ignored. A null map removes the entry instead of storing it.
        if (fileName != null && fileName.length() > 0)
        {
            // The registry is created on first use and shared by every instance. ConcurrentHashMap
            // rejects null keys and values, so the null and empty checks must come before any put
            // or remove.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (mapToRegister != null)
                    cacheMaps.put(fileName, mapToRegister);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Gets an already mapped cache file from memory cache, if it was loaded previously
     * @param fileName the name of the cache file, also used as a key.
     * @return an audio cache map instance if one has been previously mapped
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        // Returns null until a map has been registered under the name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Saves the current cache file if backbone changes have occurred since the last save
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Sets a cache file to not found on the shared preferences database
     * @param cacheFile the name of the file that wasn't found
     */
    private static void markNotFound(Context context, String cacheFile)
    {
        if (cacheFile != null && cacheFile.length() > 0)
        {
            // Keys take the form "notfound_" plus the file name, for
            // example "notfound_songs.cache", which mergeFromCache reads.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + cacheFile, true);
                    // apply writes in the background and does not report failure.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Listener for cache map events
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onDelete(String uri, String path, boolean success) {
            if (success)
            {
                broadcastDeleted(uri, path);
            } else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    {
        // Field initializers run in textual order, so mapListener is already set here.
        // statusListener is declared later and is attached in onCreate.
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Starts saving the backbone of a given map
     * @param cacheFile the filename to which the data is to be saved
     * @param map the map to be saved
     */
    private void startSaver(String cacheFile, AudioCacheMap map)
    {
        // At most one save runs per file: a repeat request for the file named in savingFile is
        // dropped until the saver receiver clears it on SAVED, CANCELLED or ERROR. The intent
        // carries only the file name, so the map is registered under that name before the saver
        // starts.
        if (cacheFile != null && cacheFile.length() > 0 && map != null && !cacheFile.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(cacheFile, map);
            intent.putExtra("com.norterio.anittaatencion.extra.FILENAME", cacheFile);
            savingFile = cacheFile;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Listener for all map backbone status changes
     */
    private CacheRequest.StatusListener statusListener = new CacheRequest.StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheState status) {
            // Every status change marks the map as changed before anything is broadcast.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norterio.anittaatencion.extra.STATUS", status.name());
            intent.putExtra("com.norterio.anittaatencion.extra.FILE", path);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(path, status);
            }
        }
    };

    /**
     * Assigns the cache file and map the service should work with, and loads the file if no map is registered for it.
     * @param cacheFile the name and key of the cache file that is to be set
     * @param merge true if the previous map shall be merged into the registered one.
     */
    private void switchCache(String cacheFile, boolean merge) {
        AudioCacheMap newMap = getCacheMap(cacheFile);

        // With no map registered under the name, an empty map is registered before the loader
        // starts. On LOADED the loader receiver calls switchCache again with merge set. If a
        // different map is registered under the name by then, entries gathered meanwhile in this
        // map are merged into it.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(cacheFile, cacheMap);
            loadFile(cacheFile);
        }
        else
        {
            // A registered map may still hold listeners from another service instance, since the
            // registry is static. Rebinding both makes its events reach this instance.
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;
            // Merging needs the flag, a current map, and two distinct maps; a map is never merged
            // into itself.
            if (merge && cacheMap != null && newMap != cacheMap)
            {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }

        currentFile = cacheFile;
    }

    /**
     * Loads a single audio cache file for further details
     * @param fileName the name of the file once to be loaded, also used as the key.
     */
    final void loadFile(String fileName) {
        // As with saving, a load of the file already in loadingFile is not started again.
        // Receivers clear loadingFile on completion.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norterio.anittaatencion.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            // A deferred load of this file is cleared so the saver receiver will not start it
            // again.
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Checks if the current cache backbones have been updated after the last save
     * @return true if there are unsaved changes in the backbones
     */
    private boolean hasUnsavedChanges()
    {
        // Both times start at 0, so a fresh service has no unsaved changes until a status change,
        // load or merge sets lastChangeTime. A change in the same millisecond as a save counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merges the map of the cache file with the current backbone and deletes the file.
     * @param fileName the filename or key of the cache file to be merged
     * @return true if a map was registered for the file
     */
    private boolean mergeAndDelete(String fileName) {
        // The current file can never be merged into itself. Without a registered map for the name,
        // nothing is merged or deleted and false is returned.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            AudioCacheMap otherMap = getCacheMap(fileName);
            if (otherMap != null) {
                if (otherMap != null) {
                    otherMap.deleteListener = mapListener;
                    otherMap.statusListener = statusListener;
                    if (otherMap != cacheMap) {
                        if (cacheMap != null) {
                            // The current entries go into the loaded map, which then replaces
                            // cacheMap and is registered under currentFile. The loaded file's
                            // contents now live under the current file's name.
                            otherMap.merge(cacheMap);
                        }
                    }
                    cacheMap = otherMap;
                    registerCacheMap(currentFile, cacheMap);
                }
                File cacheFile = getFileStreamPath(fileName);
                String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists())
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(path);
                // After the merge the source file is deleted, flagged as not found so
                // mergeFromCache will not request it again, and dropped from the registry.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);
                return true;
            }
        }

        return false;
    }

    /**
     * Retrieves the notification builder used for downloading events. It creates a new one if the service has yet to
     * initialize it, or use the already initialized one after that.
     * @return The notification builder used for downloading events.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is created once and reused. setOnlyAlertOnce keeps repeated progress updates
        // from alerting again.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Decrements the active download count; when none remain, saves the current cache file and leaves foreground mode.
     */
    private void finishDownload()
    {
        // The count is clamped at 0, so extra finish events cannot push it negative. Only the last
        // finishing download saves the current file and leaves the foreground, also removing the
        // notification.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Extracts the filename of a local file path or URI
     * @param path the path or URI of the file from which we need to extract the name of the file
     * @return the filename part in the path
     */
    private static String getFileName(String path)
    {
        if (path == null)
            return "";
        // A backslash is searched only when no slash exists. "/data/a/song.mp3" gives "song.mp3",
        // "C:\a\b.mp3" gives "b.mp3", and a name with no separator is returned unchanged.
        int separator = path.lastIndexOf('/');
        if (separator < 0)
            separator = path.lastIndexOf('\\');
        if (separator >= 0)
            path = path.substring(separator + 1);
        return path;
    }

    /**
     * Broadcasts an event to report that a load or save has been cancelled
     * @param fileName the name of the file for which the cancellation has occurred, also used as a key
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norterio.anittaatencion.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event to report that a cache file has been loaded
     * @param fileName the name of the loaded cache file
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norterio.anittaatencion.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event to report that a file has been downloaded
     * @param uri the URI of the downloaded file
     * @param path the local path of the downloaded file
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", uri);
        intent.putExtra("com.norterio.anittaatencion.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the backbone of a cache item to the filesystem
     * @param fileName the name and key of the cache item to be saved
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Adds a new URI to the queued list
     * @param uri the URI that should be queued
     */
    private void addQueued(String uri)
    {
        // The set is created on first use and set back to null once empty, so callers go through
        // isQueued.
        if (queuedFiles == null)
            queuedFiles = new android.support.v4.util.ArraySet<String>();
        queuedFiles.add(uri);
    }

    /**
     * Broadcasts an event to report an error without a file
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norterio.anittaatencion.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Removes a download URI from the queued items
     * @param uri the URI that should be removed
     */
    private void removeQueued(String uri)
    {
        if (queuedFiles != null)
        {
            queuedFiles.remove(uri);

            if (queuedFiles.isEmpty())
                queuedFiles = null;
        }
    }

    /**
     * Broadcasts an event to report that an error with a URI has occurred
     * @param error error message
     * @param uri the URI that caused the error
     */
    final void broadcastErrorMessage(String uri, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.norterio.anittaatencion.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event to inform that a cache item has been removed
     * @param uri the URI of the file that was removed
     * @param path the local path of the file that was removed
     */
    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", uri);
        intent.putExtra("com.norterio.anittaatencion.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Creates backbone structures and the broadcast receivers, and registers for their events.
     */
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26. The id "audio_cache" must match the one given to the
        // notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // cacheMap is null after onDestroy. The EMPTY instance is replaced too, so listeners are
        // never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.anittaatencion.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norterio.anittaatencion.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.norterio.anittaatencion.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.norterio.anittaatencion.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.anittaatencion.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.anittaatencion.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.norterio.anittaatencion.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.anittaatencion.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.anittaatencion.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.norterio.anittaatencion.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.norterio.anittaatencion.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.anittaatencion.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.anittaatencion.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.norterio.anittaatencion.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.anittaatencion.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are saved while cacheMap is still set.
        saveCurrent();
        // Maps stay in the static registry after the service ends. Detaching the listeners stops
        // callbacks into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Requests loading a cache file to be merged into the current backbone and deleted, unless it was marked as not found.
     * @param id the name of the cache file to be merged
     */
    public final void mergeFromCache(String id) {
        // id must be non-null. Files flagged as not found, and the current file, are not
        // requested.
        if (id.length() > 0) {
            boolean notFound = false;
            if (id.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + id, false);
            }
            if (!notFound && !id.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norterio.anittaatencion.extra.FILENAME", id);
                // With this flag set, the loader replies are routed to mergeAndDelete instead of
                // switching the current map.
                intent.putExtra("com.norterio.anittaatencion.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return true;
    }

    public @Override
    int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it. Each start intent must still carry an action.
        int result = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals("com.norterio.anittaatencion.AudioCache.action.START")) {
        } else if (action.equals("com.norterio.anittaatencion.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
            // A missing or empty file name falls back to the current file.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // ONLY_IF_CHANGED defaults to false, so a save request always writes unless it is set.
            boolean onlyIfChanged = intent.getBooleanExtra("com.norterio.anittaatencion.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(fileName);
        }
        else if (action.equals("com.norterio.anittaatencion.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            loadFile(fileName);
        }
        else if (action.equals("com.norterio.anittaatencion.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norterio.anittaatencion.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT");
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.norterio.anittaatencion.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
            deleteFile(uri);
        }

        return result;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extracts data marshalled in the Intent
            String action = intent.getAction();
            String sentCurrentFile = intent.getStringExtra("com.norterio.anittaatencion.extra.AUDIO_CACHE_FILENAME");
            boolean autoplay;
            // Results not started under the current file are still handled here when the current
            // map knows the URI.
            boolean currentMatch = (sentCurrentFile != null && sentCurrentFile.equals(currentFile));

            if ("com.norterio.anittaatencion.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (currentMatch || cacheMap.contains(uri))
                    {
                        String path = intent.getStringExtra("com.norterio.anittaatencion.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addQueued(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.norterio.anittaatencion.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.norterio.anittaatencion.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (currentMatch || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.norterio.anittaatencion.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean counted = false;
                        autoplay = intent.getBooleanExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only downloads this service counted, either queued here or started under
                        // the current file, may lower the active count. The queue check has to run
                        // before removeQueued.
                        if (currentMatch || isQueued(uri))
                        {
                            counted = true;
                        }
                        removeQueued(uri);
                        broadcastDownloaded(uri, path);
                        if (counted)
                        {
                            finishDownload();
                        }
                    }
                    // The download belongs to another cache file, so the updater records it in
                    // that file. The original extras, including the autoplay flags, are passed
                    // along.
                    if (!currentMatch)
                    {
                        String path = intent.getStringExtra("com.norterio.anittaatencion.extra.TO_PATH");
                        startUpdater(sentCurrentFile, uri, path, intent);
                    }
                }
            }
            if ("com.norterio.anittaatencion.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (currentMatch || cacheMap.contains(uri))
                    {
                        long progressBytes = intent.getLongExtra("com.norterio.anittaatencion.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.norterio.anittaatencion.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.norterio.anittaatencion.extra.TO_PATH");
                        String fileName = "";
                        if (path != null)
                            fileName = getFileName(path);
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // It shares the id used by startForeground, so progress updates replace
                        // the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.norterio.anittaatencion.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (currentMatch || cacheMap.contains(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        if (currentMatch || isQueued(uri))
                        {
                            removeQueued(uri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.norterio.anittaatencion.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.norterio.anittaatencion.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (currentMatch || cacheMap.contains(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.norterio.anittaatencion.extra.FILE", uri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();
                        if (currentMatch || isQueued(uri))
                        {
                            removeQueued(uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Extracts data marshalled in the Intent
            String action = intent.getAction();

            if ("com.norterio.anittaatencion.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String urlKey = intent.getStringExtra("com.norterio.anittaatencion.extra.KEY");
                if (urlKey != null && urlKey.length() > 0)
                {
                    String path = intent.getStringExtra("com.norterio.anittaatencion.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a queued URI lowers the active
                    // download count.
                    if (isQueued(urlKey))
                    {
                        removeQueued(urlKey);
                        broadcastDownloaded(urlKey, path);
                        finishDownload();
                    }
                    else
                    {
                        broadcastDownloaded(urlKey, path);
                    }
                }
            }
            else if ("com.norterio.anittaatencion.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String urlKey = intent.getStringExtra("com.norterio.anittaatencion.extra.KEY");
                if (urlKey != null && urlKey.length() > 0)
                {
                    if (isQueued(urlKey))
                    {
                        removeQueued(urlKey);
                        finishDownload();
                    }
                }
            }
            else if ("com.norterio.anittaatencion.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String urlKey = intent.getStringExtra("com.norterio.anittaatencion.extra.KEY");
                if (urlKey != null && urlKey.length() > 0)
                {
                    if (isQueued(urlKey))
                    {
                        removeQueued(urlKey);
                        finishDownload();
                    }
                }
            }
        }
    }
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Extracts data marshalled in the Intent
            String action = intent.getAction();

            if ("com.norterio.anittaatencion.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norterio.anittaatencion.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // The merge counts as a change, so the next saveCurrent writes the merged
                        // map.
                        if (mergeAndDelete(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile))
                    {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.norterio.anittaatencion.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.norterio.anittaatencion.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norterio.anittaatencion.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // In merge mode a missing file is only flagged, so mergeFromCache stops asking
                    // for it. No error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.norterio.anittaatencion.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norterio.anittaatencion.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Extracts data marshalled in the Intent
            String action = intent.getAction();

            if ("com.norterio.anittaatencion.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
                // Replies for any file other than the one being saved are ignored.
                if (fileName != null && fileName.equals(savingFile))
                {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.norterio.anittaatencion.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // A load deferred in pendingFile starts only once the save in flight ends,
                    // whether it succeeded, was cancelled or failed.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.norterio.anittaatencion.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.norterio.anittaatencion.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Selects a different file for caching purposes. The current map is registered and saved under the
     * current file before switching; if there is no current file, the current map is merged into the new one.
     * @param cacheFile the name of the cache file that should be set as the current one.
     */
    @Override
    public final void selectFile(String cacheFile) {
        // cacheFile must be non-null. Selecting the current file again does nothing.
        if (cacheFile.length() > 0) {
            if (cacheMap != null) {
                if (cacheFile.equals(currentFile))
                    return;
                // With no current file yet, entries gathered so far are merged into the selected
                // file's map instead of being saved under a name.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(cacheFile, true);
                    return;
                }
                // The old map is registered and saved under the old name before the switch, so the
                // switch itself does not merge.
                registerCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchCache(cacheFile, false);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        // Without a map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    @Override
    public final boolean isInCache(String fileName) {
        if (cacheMap != null)
            return cacheMap.isCached(fileName);
        return false;
    }

    /**
     * Returns the local path of a cached file, or empty if the service has no map.
     * @param fileName the remote file name and URI for which we want to retrieve local path
     * @return the local path
     */
    @Override
    public final String getFilePath(String fileName) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fileName);
        return "";
    }

    /**
     * Initializes the download process with a given remote file, except when the file is already cached
     * unless it is explicitly set (overwrite) to be written over.
     * @param uri the remote and key string identifying the file.
     * @param overwrite indicates if the file will be overwritten if already existing.
     * @param autoplay set TRUE if the file needs to be automatically played once downloaded.
     * @param autoplayIntent Intent to be sent once the file is downloaded, if autoplay is set
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already queued returns true without being counted or started a second time.
        if (isQueued(uri))
        {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Each counted download raises activeDownloads and puts the service in the foreground.
        // finishDownload lowers the count when a DOWNLOADED, CANCELLED or ERROR result arrives for
        // a queued URI or the current file, or at once when no download is started.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A map entry is not enough: the file must also exist on disk. Only then is the item
            // marked READY and ALREADY_IN_CACHE sent instead of a download.
            if (!overwrite && cacheMap.isCached(uri)) {
                String filePath = cacheMap.getFilePath(uri);
                if (new File(filePath).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.norterio.anittaatencion.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", uri);
                    intent.putExtra("com.norterio.anittaatencion.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            // With caching disabled, nothing is queued and false is returned.
            if (CacheSettings.isCachingEnabled()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                File pathFile = new File(cacheMap.getDirectory());
                pathFile.mkdirs();
                String absolutePath = cacheMap.generateFilePath(uri);
                // The generated path is stored in the map first, and TO_PATH is then read back
                // from the map.
                cacheMap.setFilePath(uri, absolutePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", uri);
                intent.putExtra("com.norterio.anittaatencion.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.norterio.anittaatencion.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFile. A match is handled in this
                // map; any other name sends a finished download to the updater for that cache
                // file.
                intent.putExtra("com.norterio.anittaatencion.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.norterio.anittaatencion.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.norterio.anittaatencion.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.norterio.anittaatencion.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is queued after the downloader starts, so later results for it pass
                // isQueued.
                addQueued(uri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    @Override
    public final boolean downloadFile(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Cancels the download of a given file if it is queued or downloading.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            // Only QUEUED or DOWNLOADING items are cancelled; any other state is left alone.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent fileDownloaderIntent = new Intent("com.norterio.anittaatencion.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                fileDownloaderIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", uri);
                fileDownloaderIntent.putExtra("com.norterio.anittaatencion.extra.TIMESTAMP", System.currentTimeMillis());
                fileDownloaderIntent.putExtra("com.norterio.anittaatencion.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(fileDownloaderIntent);
            }
        }
    }

    @Override
    public final boolean deleteFile(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0)
        {
            // Returns true for any cached item. If the file is already gone from disk, the item is
            // reset without a DELETED broadcast.
            if (CacheSettings.isCachingEnabled() && cacheMap.isCached(fileName)) {
                final String path = cacheMap.getFilePath(fileName);
                if (path != null && path.length() > 0)
                {
                    if (new File(path).exists())
                    {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleted(boolean success) {
                                // Runs after the asynchronous delete; the item is reset only if
                                // deletion succeeded.
                                if (success) {
                                    cacheMap.setDownloaded(fileName, false);
                                    cacheMap.setState(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else
                    {
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setState(fileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    final boolean isQueued(String uri) {
        return queuedFiles != null && uri != null && queuedFiles.contains(uri);
    }
}
