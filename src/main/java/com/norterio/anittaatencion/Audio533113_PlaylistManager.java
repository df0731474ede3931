/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a header and checks its age before reading the whole playlist. Expand builds
 * a new playlist from four string-array resources, seeded with the current playlist's position and
 * settings, and can then save it. Every step records a PlaylistStatus in a field and in shared
 * preferences, so static helpers can read progress from any context, while the current playlist
 * lives in a static field shared by all requests. A cancel intent is acted on in onStartCommand,
 * on the main thread, so it can reach a loader or expander the worker is still using.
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
 */
public class Audio533113_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, and getActionPrefix returns it. The extra
     * keys use a separate prefix without the "Audio533113." part.
     */
    private static final String ACTION_PACKAGE_PREFIX = "com.norterio.anittaatencion.Audio533113.PlaylistManager.";

    /**
     * Action names are this prefix plus a verb, for example
     * "com.norterio.anittaatencion.Audio533113.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_BASE = ACTION_PACKAGE_PREFIX + "action.";
    private static final String ACTION_BROADCAST_BASE = ACTION_PACKAGE_PREFIX + "broadcast.";

    // Acciones a realizar

    /**
     * Accion de carga de lista de reproduccion en segundo plano...
     */
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";

    /**
     * Accion de expansion de lista de reproduccion en segundo plano...
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    /**
     * Accion de guardado de lista de reproduccion en segundo plano...
     */
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    /**
     * Accion de cancelar todos los procesos de lista de reproduccion en segundo plano ...
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    // ID de parametros de acciones

    private static final String EXTRA_PARAM_PACKAGE_PREFIX = "com.norterio.anittaatencion.PlaylistManager.extra.";

    /**
     * Load reads this as the file to open, save reads it as the target file, and expand reads it
     * for the optional save afterwards.
     */
    public static final String EXTRA_PARAM_FILENAME = EXTRA_PARAM_PACKAGE_PREFIX + "FILENAME";

    public static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PARAM_PACKAGE_PREFIX + "PLAYLIST_ID";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PARAM_PACKAGE_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Holds a string-array resource id; if the extra is missing, the id read is 0.
     */
    private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PARAM_PACKAGE_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PARAM_PACKAGE_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PACKAGE_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PARAM_PACKAGE_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PACKAGE_PREFIX + "SAVE_AFTER_EXPANDING";

    // ID de broadcasts

    public static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    /**
     * Carries both the filename and the id of the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Carries only the playlist id, never a filename.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Sent when a load ends with no playlist and no cancellation, carrying the status that
     * explains why, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";

    // ID de parametros de broadcasts

    public static final String BROADCAST_PARAM_PACKAGE_PREFIX = EXTRA_PARAM_PACKAGE_PREFIX;

    /**
     * Because the broadcast prefix equals the extra prefix, this key is the same string as
     * EXTRA_PARAM_FILENAME, and the playlist id keys match in the same way.
     */
    public static final String BROADCAST_PARAM_FILENAME = BROADCAST_PARAM_PACKAGE_PREFIX + "FILENAME";

    public static final String BROADCAST_PARAM_PLAYLIST_ID = BROADCAST_PARAM_PACKAGE_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PARAM_STATUS = BROADCAST_PARAM_PACKAGE_PREFIX + "STATUS";

    // objeto incrustado

    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value setStatus wrote. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Set by load and save on the worker thread and cancelled from onStartCommand or onDestroy on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent; once set, later load and expand requests handled by the same
     * instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, before any intent is handled; broadcasts sent through it stay inside
     * the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio533113_PlaylistManager() {
        super(Audio533113_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the max age to 0, which disables the staleness check, so the file is loaded however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533113_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the header first, compares its saved time to now, and only then reads the whole
     * playlist. It returns null when the file is stale, missing or unreadable, or when the loader
     * is cancelled or failed after the header. On success it sets FRESH and tells AudioService
     * before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            PlaylistStatus newStatus;

            try {

                // Taken before the header is read, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();

                loader.readHeader(this, filename);

                if ( ! loader.isCancelled() && ! loader.isFailed() ) {

                    // Example: with now 1,000,000 and savedAt 900,000, the age is 100,000, well
                    // under the one-day 86,400,000, so the file loads. A negative age, from a
                    // saved time in the future, counts as stale.
                    long age = now - loader.savedAtMillis;

                    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {

                        setStatus(PlaylistStatus.STALE);

                        return null;

                    }

                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }

                // When the header read was cancelled or failed, this returns null without changing
                // the status, which stays LOADING from onHandleIntent.
                return playlist;

            } catch (FileNotFoundException e) {

                // A missing file is reported only through the NOT_FOUND status, with no stack
                // trace.
                newStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {

                e.printStackTrace();

                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the two exception paths, since the normal path has already
            // returned.
            setStatus(newStatus);
        }

        return playlist;
    }

    public static String getActionPrefix() { return ACTION_PACKAGE_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Writes the playlist through a loader that wraps it. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
     * filename; success ends in SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saveFailed = true;

        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            // Storing the save loader in the field lets a cancel intent reach it, while onDestroy
            // leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(BROADCAST_PARAM_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(intent);

                    saveFailed = false;

                } catch (IOException e) {

                    e.printStackTrace();

                }
            } else {

                return;

            }
        }

        if (saveFailed) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        }
    }

    /**
     * commit writes before returning, so other components reading the preferences see this status.
     * The file name and key must match those read in getStatus.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.norterio.anittaatencion.Audio533113.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }

    }

    /**
     * Reads the status from the field, so callers set the failure status before calling. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_PARAM_STATUS, this.status.name());

        if (filename != null) {

            intent.putExtra(BROADCAST_PARAM_FILENAME, filename);

        }

        if (id != null) {

            intent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, id);

        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored status, not the field, so it reflects whatever was last committed, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
     * setStatus only ever stores enum names.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.norterio.anittaatencion.Audio533113.PlaylistManager", Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {

            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Leaves the loader running during a save so the write can finish, but cancels a running or
     * pending expander in any case.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {

            if ((loader != null) && (loader.isRunning() || loader.isPending())) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {

            expander.cancel();

        }

        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                // one day
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && (! "".equals(filename))) {

                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a cancellation reports
                    // CANCELLED_LOADING even if a playlist came back; a cancelled expander left
                    // from an earlier request also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(BROADCAST_PARAM_FILENAME, filename);
                            broadcastIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);

                        }

                    } else {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(BROADCAST_PARAM_STATUS, status.name());
                        broadcastIntent.putExtra(BROADCAST_PARAM_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);

                    }

                } else {

                    // Reached when the filename is null or empty, before any file is touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                // The status becomes EXPANDING before the current playlist is checked, so a
                // missing playlist moves it straight to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist source = getCurrentPlaylist();

                if (source != null) {

                    Playlist playlist = null;

                    final String sourceId = source.id;

                    // 0 is never a valid resource id, so getStringArray below throws
                    // Resources.NotFoundException unless all four ids are supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                    // A null filename passes the empty check, so with the flag set, savePlaylist
                    // runs and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, source.id);

                    } else  if (source != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(source.id, source.name);

                            if (expander != null) {

                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the playback state so the expanded playlist keeps the
                                // same track index, repeat mode, shuffle and position.
                                expander.currentIndex = source.currentIndex;
                                expander.repeatMode = source.repeatMode;
                                expander.shuffle = source.shuffle;
                                expander.position = source.position;

                                playlist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist, which is then
                    // discarded.
                    if ((expander != null) && (expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourceId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the new playlist before currentPlaylist is
                        // replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, sourceId);
                    }

                } else {

                    // No current playlist exists to expand, so the error broadcast carries neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, but only when the playlist and filename are
                // usable.
                setStatus(PlaylistStatus.SAVING);

                final Playlist source = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                savePlaylist(source, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread for every start request, so a cancel takes effect while the worker
     * is busy. The intent is still passed to super and queued, then ignored by onHandleIntent.
     * When stopSelf destroys the service, requests still queued are dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }

            if (expander != null) {

                expander.cancel();

            }

            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

}
