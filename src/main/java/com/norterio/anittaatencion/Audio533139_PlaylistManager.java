/*
 * Loads, expands and saves a playlist on the IntentService worker thread, then reports results
 * through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a saved
 * header, checks the playlist's age and reads the body. EXPAND rebuilds the shared playlist from
 * four string-array resources. SAVE writes the shared playlist to a file. Every status change goes
 * to a volatile field and to private SharedPreferences, where the static
 * isLoading/isExpanding/isSaving helpers read it. A CANCEL intent is acted on in onStartCommand on
 * the main thread, where it flags the current loader and expander.
 */
package com.norterio.anittaatencion;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norterio.anittaatencion.Playlist.PlaylistExpander;
import com.norterio.anittaatencion.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533139_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it for receivers. The
     * extras use a separate prefix, so their keys must be matched exactly as written.
     */
    private static final String ACTION_PREFIX = "com.norterio.anittaatencion.Audio533139.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =  "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =  "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =  "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24*60*60*1000 = 86,400,000 ms, which still fits in an int before widening. It applies only
     * when a LOAD intent has no EXTRA_MAX_AGE; createLoadIntent always supplies one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // Once a day

    private static final String SHARED_PREFERENCES = "com.norterio.anittaatencion.Audio533139.PlaylistManager";
    private static final String STATUS_VALUE = "STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and read from the main thread by onStartCommand and onDestroy
     * so they flag whichever loader is current.
     */
    private volatile PlaylistLoader store;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true. After a cancel, any later LOAD handled by this instance is reported
     * as CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix(){ return ACTION_PREFIX; }
    static void setCurrentPlaylist(Playlist aPlaylist){ loadedPlaylist = aPlaylist; }

    static Intent createLoadIntent(Context context, String aFileName){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533139_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFileName);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE, (long)0);
        return intent;
    }

    public Audio533139_PlaylistManager() {
        super("Audio533139_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Interrupt any loading or expanding operation:
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            // The SAVING check leaves a save in progress alone, so only a load is flagged here.
            store.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the worker thread in the order they were queued, so a
        // SAVE queued after a LOAD sees the playlist that load produced.
        if (intent != null) {
            String action = intent.getAction();
            Resources res;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three signals counts as a cancel. The expander checked here is
                    // whichever one the last EXPAND left in this instance.
                    if (!cancelled // The service was not cancelled
                            && !(store != null && store.isCancelled()) // Loading was not cancelled
                            && !(expander != null && expander.isCancelled())) { // Expanding was not cancelled
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and LOADING if
                        // the loader stopped early. broadcastPlaylistNotLoaded sends that status,
                        // so receivers can tell these cases apart.
                        if (newPlaylist != null) {
                            // Broadcast new loaded Playlist
                            broadcastPlaylistLoaded(filename, newPlaylist);
                        }
                        else {
                            // Broadcast there is no loaded Playlist
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Reads the static field once, so a setCurrentPlaylist call during expansion
                    // does not change which playlist is expanded.
                    Playlist currentPlaylist = loadedPlaylist;
                    if (currentPlaylist != null) {
                        String curPlaylistId = currentPlaylist.id;
                        Playlist newPlaylist = null;
                        // Missing extras default to 0, and Resources.getStringArray throws
                        // NotFoundException for an unknown id. Callers must therefore supply all
                        // four array ids.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        boolean saveAfterExpanding = false;
                        // A null filename passes this check, so the flag is read and savePlaylist
                        // later rejects the null name with ERROR_SAVING. Only an empty name
                        // suppresses saving outright.
                        if (!"".equals(filename)) {
                            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }

                        // This catches a cancel that arrived before the expander existed, so no
                        // expansion work starts.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                        } else if (currentPlaylist != null
                                && (res = getResources()) != null) {
                                // The expander is kept in a field so onStartCommand and onDestroy
                                // can cancel it while expand runs.
                                expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionResId);
                                    String[] trackTypes = res.getStringArray(typesResId);
                                    // Playback position, index, repeat mode and shuffle are copied
                                    // onto the expander before expand runs, so build has them.
                                    expander.currentIndex = currentPlaylist.currentIndex;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    expander.shuffle = currentPlaylist.shuffle;
                                    expander.position = currentPlaylist.position;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                        }

                        // Cancellation is checked after building, so a cancel during expand
                        // wins over a built playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                        } else if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears first. broadcastPlaylistExpanded then replaces
                            // the shared playlist before sending, so receivers read the new one.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            broadcastPlaylistExpanded(newPlaylist);
                            // Saving happens after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, curPlaylistId);
                        }
                    } else {
                        // There is no loaded Playlist to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // This saves the shared static playlist, which was set by the last load,
                        // the last expand or setCurrentPlaylist. If none is set, savePlaylist
                        // reports ERROR_SAVING.
                        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        // onStartCommand has already set the flags by the time this queued CANCEL
                        // is reached, so nothing remains to do.
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancelling is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. That is why a
            // cancel here reaches a load or expansion that is still running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy flagging the
                // running work again.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including this CANCEL, and supplies
        // the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        // A new loader per load, stored in the field, so a cancel arriving during readHeader
        // targets this one.
        store = new PlaylistLoader();
        if (store != null) {
            try {
                // Taken before the blocking read, so time spent reading does not add to the age.
                // Example: saved at 1,000 ms and now 86,401,000 gives an age of 86,400,000, which
                // equals the default and passes; one millisecond later it is STALE.
                long now = System.currentTimeMillis();
                store.readHeader(this, filename); // This is blocking!
                if (!store.isCancelled() && !store.isFailed() ){ // If the loader was not cancelled and did not fail
                    long playlistAge = now - store.savedAtMillis;
                    // A negative age, meaning a save time in the future, counts as stale unless
                    // maxAgeMillisecs is 0 or less.
                    if (maxAgeMillisecs <= 0  // Playlist age can be anything
                        || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) { // Playlist age is within maxAge
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for a cancel. It can
                        // therefore receive a playlist whose load is then reported as cancelled,
                        // while loadedPlaylist stays unchanged in that case.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else{ // Playlist is STALE
                        setStatus(PlaylistStatus.STALE);
                    }
                } // Else the loader was interrupted
            } catch (FileNotFoundException e) {
                // This catch must precede IOException because FileNotFoundException is its
                // subclass; reversed, it would never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist aPlaylist, String aFilename){
        // A null playlist or a null or empty filename skips to ERROR_SAVING, with the filename,
        // possibly null, in the error broadcast.
        if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces store. Together with the SAVING status, this keeps
            // onDestroy from flagging it.
            store = new PlaylistLoader(aPlaylist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, aFilename); // This is blocking!

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(aFilename);
                // Returning here skips the error status and the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Playlist could not be stored
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist){
        if (playlist != null) {
            // Broadcast loaded Playlist
            Intent loadedPlaylistIntent = new Intent();
            loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is updated before broadcasting, so receivers calling
            // getCurrentPlaylist see the new one.
            loadedPlaylist = playlist;
            loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
            loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedPlaylistIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename){
        // Broadcast that no Playlist has been loaded
        Intent notLoadedPlaylistIntent = new Intent();
        notLoadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds the status loadPlaylist left behind, such as STALE or NOT_FOUND.
        notLoadedPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedPlaylistIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist){
        if (playlist != null) {
            // Broadcast expanded Playlist
            Intent expandedPlaylistIntent = new Intent();
            expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending, as in broadcastPlaylistLoaded, so receivers calling
            // getCurrentPlaylist get the expanded playlist.
            loadedPlaylist = playlist;
            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedPlaylistIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename){
        // Broadcast Playlist has been saved
        Intent savedPlaylistIntent = new Intent();
        savedPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedPlaylistIntent);
    }

    private void setStatus(PlaylistStatus aStatus){
        // Store status:
        status = aStatus;
        // The value persists in private preferences beyond this service instance, so getStatus
        // reports the last status written even after the service has stopped.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_VALUE, aStatus.name());
                // commit writes synchronously on the worker thread, so a status check made right
                // after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId){
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the only reason an error carries; the filename and playlist id are added
        // only when non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static boolean isLoading(ContextWrapper aContextWrapper){
        PlaylistStatus lastKnownStatus = getStatus(aContextWrapper);
        // EXPANDING also counts as loading here.
        if (lastKnownStatus == PlaylistStatus.LOADING || lastKnownStatus == PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper aContextWrapper){
        PlaylistStatus lastKnownStatus = getStatus(aContextWrapper);
        if (lastKnownStatus == PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper aContextWrapper){
        PlaylistStatus lastKnownStatus = getStatus(aContextWrapper);
        // EXPANDING also counts as saving here, since an expand may end in a save.
        if (lastKnownStatus == PlaylistStatus.SAVING || lastKnownStatus == PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }
    private static PlaylistStatus getStatus(ContextWrapper aContextWrapper){
        PlaylistStatus lastKnownStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = aContextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_VALUE)) {
            // The default is unused because contains was checked first. valueOf accepts the stored
            // names because setStatus writes only PlaylistStatus names.
            lastKnownStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
        }
        return lastKnownStatus;
    }

    static Playlist getCurrentPlaylist(){
        // Null until a load or expand succeeds or setCurrentPlaylist sets a value.
        return loadedPlaylist;
    }
}
