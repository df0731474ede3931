/*
 * Drives AudioCacheService and its download helpers under Robolectric, with a local web server for
 * the tracks. Each test sends start intents or calls the bound service. pumpUntil then runs the
 * main looper, starts every service intent the app sent and polls a condition; await builds on it
 * to take one cache broadcast from heard. Services are created once per class and kept in running,
 * so later intents reach the same instance. tearDown destroys them and clears static state that
 * would otherwise carry into the next test.
 */
package com.norterio.anittaatencion;

import static com.norterio.anittaatencion.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache's jobs, asked for as screens ask (start intents, bound calls). The test plays
 * the system's part: it runs the main looper and starts the services asked for, one instance a class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes the app's actions and component names; X prefixes extra keys.
     */
    private static final String P = "com.norterio.anittaatencion.";
    private static final String X = P + "extra.";
    /**
     * TRACK is what the download tests serve; OTHER is never passed to web.serve.
     */
    private static final String TRACK = "http://music.example.com/tracks/song1.mp3";
    private static final String OTHER = "http://music.example.com/tracks/song2.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers by class name, filled by pumpUntil; holding them keeps each service's
     * state across intents and binds.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * heard collects cache broadcasts until await takes them; others collects starts of services
     * outside the cache, such as the autoplay target.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final List<Intent> others = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Answers the urls handed to serve with the given bodies.
     */
    private LocalWeb web;
    /**
     * Grows by one per delivered start, as the system's start ids do.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage; withoutStorageNothingIsQueued overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        web = new LocalWeb();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // A filter must contain every category of an intent, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager and the map registry are static: nothing may reach the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (ServiceController<?> controller : running.values())
            controller.destroy();
        // Unregisters the map the service kept under the cache file's name, so the next test
        // starts with none.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        web.close();
    }

    private Intent cache(String action) {
        // Explicit, so startService reaches AudioCacheService whatever the action is.
        return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    private void pumpUntil(BooleanSupplier done) throws Exception {
        // Gives up after 10 s, sleeping 2 ms per pass so that download threads can make progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass drains, in order, every start the app asked for since the last pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // Only cache services and FileDownloader are run; any other start is just
                // recorded.
                if (!name.startsWith(P + "AudioCache") && !name.endsWith(".FileDownloader")) {
                    others.add(intent);
                    continue;
                }
                ServiceController<?> controller = running.get(name);
                // The first intent for a class creates the service; later ones go to startCommand
                // on that same instance.
                if (controller == null)
                    running.put(name, controller = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create());
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Checked after the starts, so the condition sees the effects of this pass.
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    /** Waits for an AudioCache broadcast and takes it. */
    private Intent await(String action) throws Exception {
        Intent[] found = new Intent[1];
        pumpUntil(() -> {
            // Keeps the last matching broadcast. remove returns false while none has been found,
            // so pumping continues, and true once one is taken, so each broadcast satisfies one
            // await only.
            for (Intent intent : heard)
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                    found[0] = intent;
            return heard.remove(found[0]);
        });
        return found[0];
    }

    /** The service as a screen's connection gets it, through its binder. */
    private AudioCacheService bound() throws Exception {
        // Starts the service only once; a single pass of pumpUntil(() -> true) is enough to create
        // it.
        if (!running.containsKey(P + "AudioCacheService")) {
            app.startService(cache("START"));
            pumpUntil(() -> true);
        }
        Service service = (Service) running.get(P + "AudioCacheService").get();
        // The binder holds the service weakly; the controller in running keeps it reachable.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
    }

    private Notification downloadNotification() {
        // Null when no download notification is shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadStoresTheServedFileShowsProgressAndPlays() throws Exception {
        byte[] body = new byte[300000];
        // A fixed seed gives the same 300000 bytes on every run.
        new Random(1).nextBytes(body);
        web.serve(TRACK, body);
        bound();
        int[] shown = new int[2];
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification as just updated.
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS);
                shown[1] = downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(watcher, progress);
        // The cache starts this PendingIntent once the download ends; its target is not a cache
        // service, so it lands in others, where TRACK_INDEX 3 is checked.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(X + "TRACK_INDEX", 3);
        app.startService(cache("DOWNLOAD").putExtra(X + "FROM_URI", TRACK)
                .putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)));

        File file = new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(watcher);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(shown[0] > 0);
        // The last progress update seen must be above 0, with the full body length as its maximum.
        assertEquals(body.length, shown[1]);
        assertEquals(3, others.get(0).getIntExtra(X + "TRACK_INDEX", -1));

        // A second request for the same url finds the file and answers with its path instead of
        // downloading again.
        app.startService(cache("DOWNLOAD").putExtra(X + "FROM_URI", TRACK));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // The download count is balanced, so the service leaves the foreground.
        assertNull(downloadNotification());
    }

    @Test
    public void aFailingServerAnswersError() throws Exception {
        // OTHER is never served, so the download fails, and the broadcast is expected to carry
        // "HTTP 404".
        app.startService(cache("DOWNLOAD").putExtra(X + "FROM_URI", OTHER));
        Intent error = await("ERROR");
        assertEquals(OTHER, error.getStringExtra(X + "FILE"));
        assertEquals("HTTP 404", error.getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(ERROR, bound().getItem(OTHER).state);
        assertFalse(new File(bound().getFilePath(OTHER) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        web.serve(TRACK, new byte[1000]);
        app.startService(cache("DOWNLOAD").putExtra(X + "FROM_URI", TRACK));
        File file = new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        app.startService(cache("DELETE").putExtra(X + "FROM_URI", TRACK));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(bound().isInCache(TRACK));
    }

    @Test
    public void theCacheFileSurvivesSaveAndLoad() throws Exception {
        AudioCacheService service = bound();
        service.selectFile("audio_cache.dat");
        // Nothing has been saved under this name yet, so selecting it first broadcasts ERROR.
        await("ERROR"); // no such file yet
        service.setItemState(TRACK, PAUSED);
        service.setProgress(TRACK, 1234);
        service.setDownloaded(TRACK, true);
        app.startService(cache("SAVE_CACHE"));
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(X + "FILENAME"));

        // A new process: nothing in memory, the service starts afresh.
        running.remove(P + "AudioCacheService").destroy();
        // Drops any pending starts, so only LOAD_CACHE reaches the new instance.
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        app.startService(cache("LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"));
        // The load is done once the registry holds a map for the file again.
        pumpUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
        bound().selectFile("audio_cache.dat");
        CacheItem item = bound().getItem(TRACK);
        assertEquals(PAUSED, item.state);
        assertTrue(item.cached);
        assertEquals(1234, item.progress);
    }

    @Test
    public void mergeFromCacheFoldsTheBackupIntoTheCurrentFile() throws Exception {
        AudioCacheMap backup = new AudioCacheMap(null);
        backup.setState(OTHER, QUEUED);
        // Written to the app's private files with mode 0 (MODE_PRIVATE), the place the test later
        // checks for through getFileStreamPath.
        try (OutputStream out = app.openFileOutput("Audio533093_cache.dat", 0)) {
            backup.write(out);
        }
        AudioCacheService service = bound();
        service.selectFile("audio_cache.dat");
        await("ERROR");
        // TRACK is set in the current map first, so the test can see that the merge keeps it.
        service.setItemState(TRACK, PAUSED);
        service.mergeFromCache("Audio533093_cache.dat");
        assertEquals("Audio533093_cache.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(QUEUED, service.getItem(OTHER).state);
        assertEquals(PAUSED, AudioCacheService.getCacheMap("audio_cache.dat").getState(TRACK));
        // The backup is deleted and never asked for again.
        pumpUntil(() -> !app.getFileStreamPath("Audio533093_cache.dat").exists());
        service.mergeFromCache("Audio533093_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadEndsARunningDownload() throws Exception {
        String blocker = "http://music.example.com/big.mp3";
        web.serve(TRACK, new byte[1000]).serve(blocker, new byte[64 << 20]);
        // The local server answers one request at a time; while this answer is unread the
        // download waits for its own.
        HttpURLConnection held = (HttpURLConnection) new URL(blocker).openConnection();
        held.getInputStream();
        AudioCacheService service = bound();
        service.downloadFile(TRACK);
        // Waits until the download is running, so the cancel reaches an active job rather than a
        // queued one.
        pumpUntil(() -> service.getItem(TRACK).state == DOWNLOADING);
        service.cancelDownload(TRACK);
        // One pass delivers the cancel while the server is still busy.
        pumpUntil(() -> true);
        // Frees the server, so the download's own request is answered and the job can notice the
        // cancel.
        held.disconnect();
        pumpUntil(() -> service.getItem(TRACK).state == CANCELLED);
        // Cancelling removes both the final file and the partial .part file, and ends the
        // notification.
        assertFalse(new File(service.getFilePath(TRACK)).exists());
        assertFalse(new File(service.getFilePath(TRACK) + ".part").exists());
        assertNull(downloadNotification());
    }

    @Test
    public void withoutStorageNothingIsQueued() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, downloadFile reports false and neither starts a service nor shows
        // a notification.
        assertFalse(bound().downloadFile(TRACK));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void mapPathsAndMerge() {
        AudioCacheMap map = new AudioCacheMap(null);
        String path = map.generateFilePath(TRACK);
        map.setFilePath(TRACK, path);
        map.setDownloaded(TRACK, true);
        // Screens look up a record's stored path; a bare name is no path.
        assertEquals(path, map.getFilePath(path));
        assertEquals("", map.getFilePath("song1.mp3"));
        // Merged records win, but one without a file keeps the file and flag it replaces.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setState(TRACK, STOPPED);
        current.setState(OTHER, QUEUED);
        // current is merged into map, so map takes STOPPED for TRACK and gains a record for OTHER.
        map.merge(current);
        assertEquals(STOPPED, map.getState(TRACK));
        assertTrue(map.isCached(TRACK) && path.equals(map.getFilePath(TRACK)));
    }
}
