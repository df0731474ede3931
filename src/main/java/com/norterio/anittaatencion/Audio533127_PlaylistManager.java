/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist from a file, expanding the current playlist from resource string arrays, and
 * saving it back to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers such as isLoading can read it from any Context. Results go
 * out as local broadcasts that carry the status name, filename or playlist id. The static
 * currentPlaylist passes data between steps: load or expand sets it, and expand and save read it.
 * A cancel intent is handled early, in onStartCommand, by flagging the field and cancelling the
 * active loader or expander.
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
 * Manages loading, expanding and saving a playlist and broadcasts the
 * status of each operation to any listener.
 */
public class Audio533127_PlaylistManager extends IntentService {

    // Prefix shared by the actions and broadcasts of this service.
    public static String getActionPrefix() {
        return "com.norterio.anittaatencion.Audio533127.PlaylistManager.";
    }

    /**
     * Intent actions accepted by onHandleIntent. ACTION_CANCEL is also checked in onStartCommand,
     * before the intent is queued.
     */
    static final String ACTION_LOAD_FROM_URL = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast" +
                                                             ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast" +
                                                         ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast" +
                                                           ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast" +
                                                         ".PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than getActionPrefix(), so they are not derived from it.
     */
    public static final String STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";
    public static final String FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";
    public static final String FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";
    public static final String SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static so that the result of one intent is still there for the next one, and for
     * getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist = null;
    /**
     * loader, expander, status and cancelRequested are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent writes these fields on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    public Audio533127_PlaylistManager() {
        super("Audio533127_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // MAX_AGE_MILLISECS is set to 0, which makes loadPlaylist accept a file of any age.
        // Without this extra, onHandleIntent would use its one-day default.
        Intent intent = new Intent(ACTION_LOAD_FROM_URL, null, context,
                                                Audio533127_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before any intent reaches onHandleIntent, which uses it for
        // every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_FROM_URL.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The default of 86400000 ms is 24 hours, used when the intent has no age extra.
                long maxAgeMilliSecs = intent.getLongExtra(
                        MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename ends the load with ERROR_LOADING. The error
                // broadcast then carries no FILENAME extra when the filename is null.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A load counts as cancelled if the cancel flag is set or if either worker was
                // cancelled. The expander check can also catch an expander left over from an
                // earlier intent.
                if ((cancelRequested) || ((loader != null) && (loader
                                                    .isCancelled())) || ((expander != null) &&
                                                                                 (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null for STALE, NOT_FOUND, ERROR_LOADING, or a header
                    // read that was cancelled or failed. The broadcast passes on whichever status
                    // name was last set.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast goes out, so a receiver
                        // that calls getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID,
                                                        playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the playlist that the last load, expand or
                // setCurrentPlaylist left behind. If there is none, it ends with ERROR_EXPANDING
                // and no playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra
                                                                       (FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra
                                                                        (TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra
                                                                             (DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra
                                                                        (TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Saving requires SAVE_AFTER_EXPANDING to be true and the filename not to be
                    // the empty string. A null filename passes this check, so with the flag set,
                    // savePlaylist later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals
                                                                                        (filename) && intent.getBooleanExtra
                                                                                                                  (SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    Resources resources;

                    // A cancel that arrived before expansion started skips the resource reads
                    // entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ((playlist != null) &&
                                       ((resources = getResources()) != null))
                    {
                        // Stored in the field rather than a local so that onStartCommand and
                        // onDestroy can cancel it while expand runs.
                        this.expander = new Playlist.PlaylistExpander
                                                     (playlist.id, playlist.name);
                        if ((expander != null)) {
                            String[] files = resources.getStringArray
                                                                           (filesResId);
                            String[] titles = resources.getStringArray
                                                                            (titlesResId);
                            String[] descriptions = resources.getStringArray
                                                                             (descriptionsResId);
                            String[] trackTypes = resources.getStringArray
                                                                             (trackTypesResId);

                            // Copies the playback state onto the expander so the expanded playlist
                            // keeps the current index, repeat mode, shuffle and position of the
                            // source playlist.
                            expander.currentIndex = playlist.currentIndex;
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffle = playlist.shuffle;
                            expander.position = playlist
                                                                  .position;

                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions,
                                                           trackTypes).build();
                        }
                    }

                    // Cancellation is checked before success, so a result built while a cancel
                    // arrived is discarded and never becomes currentPlaylist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced, and only
                        // then does the broadcast go out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID,
                                                        expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving happens after the EXPANDED broadcast. savePlaylist then sends its
                        // own SAVED or ERROR broadcast and changes the stored status to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                // Saves whatever currentPlaylist holds at the moment this intent is handled. If it
                // is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel can stop work already
        // running in onHandleIntent instead of waiting behind it in the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent
                                                                                    .getAction())))
        {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed to super and queued, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a {@link Playlist} from a file. Call this method from a
     * worker thread.
     *
     * @param filename name of the file to load.
     * @param maxAgeMilliSecs maximum allowed age of the loaded data; zero or
     *                        less accepts any age.
     *
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Published to the field before reading starts so that onStartCommand and onDestroy can
        // mark it cancelled.
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the header is read, so the file's age is measured against the
                // moment the load began.
                final long loadTime = System.currentTimeMillis();
                loader.readHeader(this, filename);

                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    // Example: with maxAge 86400000 and a file saved 90000000 ms before loadTime,
                    // the age exceeds the limit and the result is STALE. A negative age, meaning a
                    // save time after loadTime, is also STALE when maxAge is positive. A maxAge of
                    // 0 or less skips both checks.
                    long fileAgeMilliSecs = loadTime - loader.savedAtMillis;
                    if ((maxAgeMilliSecs > 0) && ((fileAgeMilliSecs < 0) ||
                                                          (fileAgeMilliSecs > maxAgeMilliSecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // The playlist body is read only after the header passes the cancel,
                        // failure and age checks.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. Missing input gives ERROR_SAVING
     * and an error broadcast, and success gives SAVED and a SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so during a save onDestroy sees this loader. The
            // SAVING status there keeps it from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when it is pending or running and the status is not
        // SAVING, so a save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                    ((loader.isRunning()) || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander
                                                                        .isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the field first, because broadcastError reads status.name(). commit writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.norterio.anittaatencion.Audio533127.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status last set through setStatus, so each caller sets an error or cancel status
     * before calling this. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus
                                                                      .EXPANDING));
    }

    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus
                                                                      .EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it turns the stored name back
     * into the enum; only setStatus writes the key, using name(), so valueOf receives a valid
     * constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences
                                                        ("com.norterio.anittaatencion.Audio533127.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                                         PlaylistStatus.UNKNOWN.name
                                                                                                       ()));
        }
        return status;
    }
}
