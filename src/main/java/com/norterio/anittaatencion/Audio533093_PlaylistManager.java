/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and through a status name stored in shared
 * preferences. onHandleIntent picks loadPlaylist, the inline expand step or savePlaylist by
 * action. A successful load or expand replaces the static currentPlaylist, which later EXPAND and
 * SAVE requests read, so a LOAD has to succeed first. A CANCEL request is handled in
 * onStartCommand, which sets the volatile flags that the worker checks after loading and after
 * expanding, while static helpers let other components read the stored status.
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

public class Audio533093_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance within the process. Only a successful load
     * or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true only in onStartCommand and never reset here, so once a CANCEL arrives, every
     * later LOAD or EXPAND on the same instance takes a cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader used for reading in loadPlaylist and for writing in savePlaylist, so cancel
     * and onDestroy act on whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status;
    
    public Audio533093_PlaylistManager() {
        super("Audio533093_PlaylistManager");
        // This sets only the in-memory value; the stored preference keeps its old value until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    // Builds a load request that accepts the saved playlist regardless of its age.
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.norterio.anittaatencion.Audio533093.PlaylistManager.action.LOAD", null, context, Audio533093_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Reads the header first, checks its age, and only then reads the body. It returns null when
     * the file is stale, missing or unreadable, and also when readHeader leaves the loader
     * cancelled or failed; in that last case the status is not changed and stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.playlistStore = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.playlistStore;
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before the header, so the time spent reading is not counted in
                // the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.readHeader(this, fileName);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    // Example: with the default limit of 86,400,000 ms, a file saved 90,000,000 ms
                    // ago gives an age above the limit and ends STALE. With the 0 from
                    // createLoadIntent, the age check is skipped.
                    final long age = currentTimeMillis - this.playlistStore.savedAtMillis;
                    // A positive max age rejects files saved too long ago or with a future timestamp.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistStore.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }
    
    private void setStatus(final PlaylistStatus status) {
        // broadcastError reads the in-memory field, while readStatus reads the stored copy under
        // STATUS.
        this.status = status;
        // commit() writes synchronously, so the stored status is
        // current as soon as setStatus returns.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.norterio.anittaatencion.Audio533093.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    public static String getActionPrefix() {
        return "com.norterio.anittaatencion.Audio533093.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio533093_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * with valueOf.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.norterio.anittaatencion.Audio533093.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio533093_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Only the EXPAND branch can set this.
        boolean saveAfterExpanding = false;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norterio.anittaatencion.Audio533093.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails before any loader is created. With null, the
                // error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Intent resultIntent = new Intent();
                final Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, because a CANCEL that arrives
                // mid-load only sets flags. It wins over a loaded result, so that playlist is
                // dropped and currentPlaylist stays as it was. An expander left from an earlier
                // EXPAND also counts here.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (loaded != null) {
                    resultIntent.setAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    Audio533093_PlaylistManager.currentPlaylist = loaded;
                    resultIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
                    resultIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.sendBroadcast(resultIntent);
                }
                else {
                    // STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the header
                    // read ended cancelled or failed.
                    resultIntent.setAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    resultIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if ("com.norterio.anittaatencion.Audio533093.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Intent expandedIntent = new Intent();
                final Playlist currentPlaylist = Audio533093_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    Playlist expanded = null;
                    final int filesResId = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                // Copies the playback state so the expanded playlist keeps the
                                // same index, position, repeat mode and shuffle setting.
                                playlistExpander.currentIndex = currentPlaylist.currentIndex;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.shuffle = currentPlaylist.shuffle;
                                playlistExpander.position = currentPlaylist.position;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancellation is checked before its result, so a build that
                    // finishes after a cancel is discarded.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist; currentPlaylist switches to the expanded one
                        // only below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            expandedIntent.setAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio533093_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when currentPlaylist is null, meaning no load or expand has stored
                    // one and setCurrentPlaylist has not supplied one.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.norterio.anittaatencion.Audio533093.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                this.savePlaylist(Audio533093_PlaylistManager.currentPlaylist, intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
        // reach the loader and expander while an earlier request is still busy on the worker.
        if (intent != null && "com.norterio.anittaatencion.Audio533093.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent has no branch
        // for its action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // The loader is cancelled only if it is still running or pending and the status is not
        // SAVING, so a save under way is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before any onStartCommand or onHandleIntent, so every broadcast
        // path can use this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Sets SAVING before it writes and replaces playlistStore with a loader that wraps the
     * playlist. Success ends in SAVED and PLAYLIST_SAVED; an IOException ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * STATUS is taken from the in-memory field, so callers set the status first. FILENAME and
     * PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Each of these helpers reads the stored status on every call, so it reflects the last
     * committed setStatus, whichever instance made it.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        // EXPANDING also counts as saving here.
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }
}
