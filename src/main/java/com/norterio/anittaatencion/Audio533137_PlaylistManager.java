/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks a branch by action. A load goes through
 * loadPlaylist, an expand builds a new playlist from string-array resources, and a save goes
 * through savePlaylist. Every step records a PlaylistStatus with setStatus, both in a field and in
 * shared preferences, so the static isLoading/isSaving/isExpanding helpers can query it from other
 * components. The static currentPlaylist links the actions: a load sets it, an expand reads and
 * replaces it, and a save writes it out. A cancel is handled in onStartCommand on the main thread
 * through volatile fields that the worker checks once loading or expanding returns.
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

public class Audio533137_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast string below; getActionPrefix returns it.
     */
    private static final String ACTION_PREFIX = "com.norterio.anittaatencion.Audio533137.PlaylistManager.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 86,400,000 ms is 24 hours; a load intent gets this value only when it carries no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    public static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
    public static final String ACTION_CANCEL = "com.norterio.anittaatencion.Audio533137.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.norterio.anittaatencion.Audio533137.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.norterio.anittaatencion.Audio533137.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.norterio.anittaatencion.Audio533137.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_LOADED = "com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the preferences file in which setStatus stores the status enum's name under the
     * STATUS key.
     */
    public static final String STATUS_PREFS = "com.norterio.anittaatencion.Audio533137.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both jobs are kept in fields so a cancel in onStartCommand or onDestroy can reach the one in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio533137_PlaylistManager () {
        super("Audio533137_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio533137_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    /**
     * Reads the header first to get savedAtMillis and only then reads the body. It returns null
     * when the header read is cancelled or failed, when the file is stale, or on any IOException,
     * and only the fresh path notifies AudioService. Example with the default max age: a file
     * saved 2 hours ago is 7,200,000 ms old, which is within 86,400,000, so it is FRESH; a file
     * saved 25 hours ago is 90,000,000 ms old, so it is STALE.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        PlaylistStatus errStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now;
                // Taken before the header read, so the time spent reading does not count toward
                // the playlist's age.
                now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // On this early return the status is left as the caller set it, which is LOADING.
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                long playlistAge = now - loader.savedAtMillis;
                // A positive max age rejects playlists older than it or dated in the future
                if (max_age_millisecs <= 0 || (playlistAge >= 0 && playlistAge <= max_age_millisecs)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errStatus);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before entering SAVING. Wrapping the
     * playlist in a loader lets a cancel from onStartCommand reach the save through the loader
     * field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // The status is also persisted so that it can be queried through readStatus()
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so a readStatus from another component right after this
        // call sees the new value.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not an enum name, but setStatus only ever stores name().
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked only after loadPlaylist returns. A cancel during a
                    // load therefore produces a CANCELLED_LOADING error instead of a loaded or
                    // not-loaded broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The status carried here tells receivers why loading failed: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the header read was
                        // cancelled or failed.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist new_playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // An expand works only on a playlist that was already loaded or set; without one
                // the else branch reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Resources res = null;
                    // Each id defaults to 0 when the extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and !"".equals(null) is true, so save can
                    // still be true; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When already cancelled, res stays null, so no expander is built and no
                    // expansion is attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        res = getResources();
                    }
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files_array = res.getStringArray(files_res_id);
                            final String[] titles_array = res.getStringArray(titles_res_id);
                            final String[] desc_array = res.getStringArray(desc_res_id);
                            final String[] types_array = res.getStringArray(types_res_id);
                            // Current index, repeat mode, shuffle and position are copied from the
                            // old playlist into the expander that builds the new one.
                            expander.currentIndex = playlist.currentIndex;
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffle = playlist.shuffle;
                            expander.position = playlist.position;
                            new_playlist = expander.expand(files_array, titles_array, desc_array, types_array).build();
                        }
                    }
                    // A cancel during expand() is checked before the result, so a cancelled job is
                    // never reported as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else {
                        if (new_playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                        else {
                            // The status is set and AudioService is told before the broadcast goes
                            // out and before currentPlaylist is replaced.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(new_playlist);
                            if (new_playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = new_playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, and its own SAVING/SAVED
                            // or ERROR_SAVING status replaces EXPANDED.
                            if (save) {
                                savePlaylist(new_playlist, filename);
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

}
