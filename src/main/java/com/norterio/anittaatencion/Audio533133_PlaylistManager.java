/*
 * Runs playlist load, expand and save requests on the single worker thread of an IntentService and
 * reports each outcome to in-process listeners through LocalBroadcastManager. Each request records
 * its progress as a PlaylistStatus that is held in a field and also committed to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * any context without a service instance. A successful load or expansion replaces the static
 * currentPlaylist, which ACTION_EXPAND and ACTION_SAVE then read, so those requests need a
 * playlist already loaded or set through setCurrentPlaylist. Cancellation arrives on the main
 * thread in onStartCommand and flags the worker's loader and expander, which onHandleIntent checks
 * once the load or expansion returns.
 */
package com.norterio.anittaatencion;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio533133_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast names; getActionPrefix exposes it to other
     * classes.
     */
    private static final String action_prfx = "com.norterio.anittaatencion.Audio533133.PlaylistManager.";

    private static final String EXTRA_FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = action_prfx + "action.EXPAND";
    private static final String ACTION_LOAD = action_prfx + "action.LOAD";
    private static final String ACTION_SAVE = action_prfx + "action.SAVE";
    private static final String ACTION_CANCEL = action_prfx + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = action_prfx + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prfx + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = action_prfx + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = action_prfx + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = action_prfx + "broadcast.PLAYLIST_EXPANDED";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so the playlist outlives a single service instance and is visible through
     * getCurrentPlaylist; load and expand write it on the worker thread, setCurrentPlaylist from
     * elsewhere.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value last written by setStatus; the static queries read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; load and expand consult it before or after their work.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that starts this service to load the given playlist file,
     * with no limit on the age of the stored playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the age check in loadPlaylist, unlike an intent without this
        // extra, which gets the 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is missing,
     * the playlist is older than maxAge (when maxAge is positive) or loading did not finish.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // Only the header is read first, so the saved timestamp can be checked before the
                // whole playlist is read.
                loader.readHeader(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed, nothing loaded
                } else {
                    long age = now - loader.savedAtMillis;
                    // A non-positive maxAge accepts any age; otherwise the age must lie in
                    // 0..maxAge, so a timestamp in the future also counts as stale. Example:
                    // maxAge 86,400,000 and saved 90,000,000 ms ago gives STALE and a null result.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent runs its cancellation
                        // check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return action_prfx;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast without a playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Keeping the saving loader in the field lets onDestroy see it, and onDestroy leaves it
        // alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * usually follows; the field is also updated because broadcasts read it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.norterio.anittaatencion.Audio533133.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Attaches the current status so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    public Audio533133_PlaylistManager() {
        super("Audio533133_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as busy here and in isSaving, since an expansion replaces the current
     * playlist and may save it afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf accepts the names setStatus writes and
     * throws IllegalArgumentException for any other string.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.norterio.anittaatencion.Audio533133.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but not while saving, so a save in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the worker thread in the order queued, so a load queued
        // behind a save reads the saved file.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the 24-hour default applies.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                // Cancellation is checked before the result, so even a fully read playlist is
                // dropped with CANCELLED_LOADING and currentPlaylist keeps its old value.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so a receiver calling getCurrentPlaylist sees the
                        // new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when
                    // the header read stopped as cancelled or failed without an exception.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during expansion does not swap
                // the playlist being expanded.
                Playlist workingPlaylist = currentPlaylist;
                String playlistId = null;
                if (workingPlaylist != null) {
                    playlistId = workingPlaylist.id;
                    // Missing resource id extras default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                    } else if (workingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playback state is copied so the expanded playlist keeps the
                                // current track, repeat mode, shuffle and position.
                                expander.currentIndex = workingPlaylist.currentIndex;
                                expander.repeatMode = workingPlaylist.repeatMode;
                                expander.shuffle = workingPlaylist.shuffle;
                                expander.position = workingPlaylist.position;
                                expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The status then moves on from EXPANDED to SAVING and SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries a null id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
            // still busy instead of waiting its turn in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
        // does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
