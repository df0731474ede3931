/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a saved playlist,
 * EXPAND builds a fuller playlist over the static currentPlaylist from four string-array
 * resources, and SAVE writes currentPlaylist to a file. Each outcome goes out as a local
 * broadcast, and each stage is recorded through setStatus in a field and in shared preferences,
 * where the static isLoading, isSaving and isExpanding read it. The service replaces
 * currentPlaylist itself only after a successful load or expand, before broadcasting. CANCEL is
 * caught in onStartCommand on the main thread, so it can flag a loader or expander that
 * onHandleIntent is still running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533099_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every broadcast, so results reach only receivers registered
     * with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the stage that setStatus persists. broadcastError reads it, so callers set
     * the status before broadcasting. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so CANCEL and onDestroy act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an expand, and kept afterwards, so a cancelled expander also makes a later LOAD
     * report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Audio533099_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio533099_PlaylistManager");
    }

    private static final String PREFIX = "com.norterio.anittaatencion.Audio533099.PlaylistManager.";
    /**
     * Lets other classes build or match this service's action and broadcast strings.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    // Intent extras use a prefix without the "Audio533099" part
    private static final String EXTRA_PREFIX = "com.norterio.anittaatencion.PlaylistManager.";

    /**
     * Shared-preferences file that holds the last status under PREF_KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.norterio.anittaatencion.Audio533099.PlaylistManager";

    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Extra keys read from incoming intents and also reused in outgoing broadcasts.
     */
    static final String KEY_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID",
    KEY_FILE_NAME
            = EXTRA_PREFIX + "extra.FILENAME",
    KEY_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID",
    KEY_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID",
    KEY_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
    KEY_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
    KEY_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"
            ;

    /**
     * onHandleIntent dispatches on these actions; ACTION_CANCEL takes effect in onStartCommand
     * instead.
     */
    static final String
    ACTION_LOAD
            = PREFIX + "action.LOAD",
    ACTION_EXPAND
            = PREFIX + "action.EXPAND",
    ACTION_SAVE
            = PREFIX + "action.SAVE",
    ACTION_CANCEL
            = PREFIX + "action.CANCEL"
            ;

    /**
     * KEY_STATUS carries status.name() in NOT_LOADED and ERROR broadcasts; KEY_MAX_AGE_MILLISECS
     * is read only by the load action.
     */
    private static final String KEY_STATUS
            = EXTRA_PREFIX + "extra.STATUS",
    KEY_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"
            ;
    /**
     * Every broadcast is sent through localBroadcastManager with CATEGORY_DEFAULT added.
     */
    private static final String
    BROADCAST_PLAYLIST_LOADED
            = PREFIX + "broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED
            = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED
            = PREFIX + "broadcast.PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED
            = PREFIX + "broadcast.PLAYLIST_SAVED",
    BROADCAST_ERROR
            = PREFIX + "broadcast.ERROR"
            ;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit for a load intent that lacks
     * KEY_MAX_AGE_MILLISECS.
     */
    private static final int MILLISECS_IN_DAY = 86400000;

    /**
     * Sets max age 0, which makes loadPlaylist skip its age check, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(final Context context, final String playlistFile) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio533099_PlaylistManager.class);
        intent.putExtra(KEY_FILE_NAME, playlistFile);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is flagged only when the status is not SAVING, so a loader doing a save is left
        // alone. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName;
                long maxAgeMillisecs;

                fileName = intent.getStringExtra(KEY_FILE_NAME);
                // If the extra is absent, the limit is one day.
                maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);

                // A null or empty name ends the load at once with ERROR_LOADING and an error
                // broadcast, before any file is read.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // This is checked after loading returns. A cancelled load reports
                // CANCELLED_LOADING even if a playlist was read, and currentPlaylist keeps its old
                // value.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new list.
                        currentPlaylist = playlist;
                        bcIntent.putExtra(KEY_FILE_NAME, fileName);
                        bcIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(bcIntent);
                    }
                } else {
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING
                    // when the header read reported failure without throwing. Receivers get it
                    // under KEY_STATUS.
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(KEY_STATUS, status.name());
                    bcIntent.putExtra(KEY_FILE_NAME, fileName);
                    localBroadcastManager.sendBroadcast(bcIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expand works on one snapshot even if
                // currentPlaylist is replaced meanwhile.
                final Playlist current = currentPlaylist;

                if (current != null) {
                    int filesResId = 0, titlesResId = 0, descrResId = 0, trackTypesResId = 0;
                    final String playlistId = current.id;
                    String playlistFile;
                    boolean doSave = false;

                    // Callers must supply all four IDs. The default 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    descrResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    playlistFile = intent.getStringExtra(KEY_FILE_NAME);
                    // Only an empty name turns saving off. A null name still lets doSave be read,
                    // and savePlaylist then rejects that name with ERROR_SAVING.
                    if (!"".equals(playlistFile)) {
                        doSave = intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descr = resources.getStringArray(descrResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the current index, repeat mode, shuffle flag and position
                                // onto the expander before expand runs.
                                expander.currentIndex = current.currentIndex;
                                expander.repeatMode = current.repeatMode;
                                expander.shuffle = current.shuffle;
                                expander.position = current.position;
                                playlist = expander.expand(files, titles, descr, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // If the expander was cancelled from the main thread during expand, that wins
                    // over a built playlist: CANCELLED_EXPANDING is reported and currentPlaylist
                    // stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bcIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bcIntent);
                        }
                        // The save runs after the broadcast on this same worker thread, and moves
                        // the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(playlist, playlistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(KEY_FILE_NAME);

                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist. Success sets SAVED, sends the
     * SAVED broadcast and returns early. A null playlist, a bad name or an IOException falls
     * through to ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where onDestroy leaves it unflagged while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(KEY_FILE_NAME, fileName);
                    localBroadcastManager.sendBroadcast(bcIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Reads the header, checks the age, then reads the whole playlist. It returns null when the
     * file is stale, cancelled, failed, missing or unreadable, and the status tells these cases
     * apart. For example, with a limit of 86,400,000 ms, a file saved 100,000 ms ago passes, while
     * one saved two days ago (diff 172,800,000) is STALE. A savedAt in the future gives a negative
     * diff, which is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from just before the header read starts.
                final long timeNow = System.currentTimeMillis();

                loader.readHeader(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long timeReal = loader.savedAtMillis;
                    final long timeDiff = timeNow - timeReal;

                    if (maxAgeMillisecs > 0) {
                        if (timeDiff < 0 || timeDiff > maxAgeMillisecs) { // Invalid or old
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told from the worker thread, before onHandleIntent checks
                    // for cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Uses commit(), which writes synchronously, so a readStatus straight afterwards sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts here too, so this method and isLoading both return true during an
        // expand.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status comes from the field, so callers set it first. The file name and id are attached
     * only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(KEY_STATUS, status.name());
        if (fileName != null) {
            bcIntent.putExtra(KEY_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            bcIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(bcIntent);
    }
}
