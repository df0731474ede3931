/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A LOAD request reads a saved playlist file and
 * keeps the result in a static field. EXPAND reads that stored playlist and rebuilds it from
 * string-array resources named in the intent. SAVE writes the stored playlist to a file. Every
 * step records its status both in an instance field and in private shared preferences, where the
 * static query methods read it. A CANCEL request is handled on arrival rather than queued, so it
 * can stop a load or expansion already running.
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

public class Audio533109_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while the main thread and the destroy path read
     * it; broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread and read by onStartCommand on the main thread, which marks it
     * cancelled; savePlaylist replaces it with a saving loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared afterwards within this instance, so every
     * later LOAD or EXPAND it handles reports a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist survives between queued requests and service instances: LOAD and
     * EXPAND store into it, and EXPAND and SAVE read from it.
     */
    private static Playlist currentPlaylist;

    public Audio533109_PlaylistManager()
    {
        // The string passed here names the worker thread that runs onHandleIntent.
        super("Audio533109_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        // Joined with the action suffixes, this yields the same action strings that onStartCommand
        // and onHandleIntent compare against.
        return "com.norterio.anittaatencion.Audio533109.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio533109_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist skip the freshness check, so the file loads
        // however old it is.
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than a live instance, so it answers even from a component
     * that has no reference to the service.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file is the same one setStatus writes.
        SharedPreferences settings = context.getSharedPreferences("com.norterio.anittaatencion.Audio533109.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            // The stored value always comes from setStatus writing a constant's name, which is why
            // valueOf can map it back.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true while expanding as well as while saving.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, which is what lets CANCEL reach
        // work already running on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    // Marking the loader cancelled lets the LOAD branch see the cancellation
                    // through loader.isCancelled once loadPlaylist returns.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The current time is taken before the header is read, and age is measured from
                // this moment.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    // Returns without changing the status, which keeps the value it had before
                    // this call; the caller then checks for cancellation.
                    return null;
                }
                long age = now - loader.savedAtMillis;
                // A maxAge of 0 or less accepts any file. Otherwise the file must be neither
                // future-dated nor too old: with maxAge 86400000 and a file saved 3600000 ms ago,
                // age is 3600000, so it loads; at 90000000 ms it is marked STALE and null is
                // returned.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                {
                    Playlist playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service receives the loaded playlist before the broadcast goes out
                    // in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file is reported as NOT_FOUND, apart from other read errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME");
                // The 86400000 ms fallback is 24 hours and applies only when the intent lacks the
                // extra; intents from createLoadIntent always carry 0.
                final long maxAge = intent.getLongExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Both the service flag and the loader and expander states are checked, because
                // cancellation can arrive through onStartCommand at any point during the load.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent result = new Intent();
                        result.setAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist itself stays in the static field, and the broadcast carries
                        // only its filename and id.
                        currentPlaylist = playlist;
                        result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
                        result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(result);
                    }
                }
                else
                {
                    Intent result = new Intent();
                    result.setAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Sends the status that loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS", status.name());
                    result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(result);
                }
            }
            else if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null)
                {
                    String playlistID = loadedPlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing, and that 0 is
                    // passed to getStringArray as it stands.
                    int filesID = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesID = intent.getIntExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME");                                       // maybe null
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING when the save flag is set.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesID);
                                String[] titles = res.getStringArray(titlesID);
                                String[] descriptions = res.getStringArray(descriptionsID);
                                String[] trackTypes = res.getStringArray(trackTypesID);
                                // The index, repeat mode, shuffle flag and position are copied
                                // from the loaded playlist, so the expanded playlist keeps its
                                // playback state.
                                expander.currentIndex = loadedPlaylist.currentIndex;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expander.shuffle = loadedPlaylist.shuffle;
                                expander.position = loadedPlaylist.position;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread during expand, so this is
                    // checked before any result is used.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist first, then the static
                        // field is replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent result = new Intent();
                            result.setAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker thread after the broadcast, so
                            // receivers see EXPANDED before SAVING or SAVED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds at the time, which is the result of the
                // latest LOAD or EXPAND; if it is null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the saving loader, so it is left as it is; a
        // running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename each set ERROR_SAVING and send an
        // error broadcast without touching the file.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL arriving during the save marks this saving
            // loader, not the earlier reading one.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent result = new Intent();
                    result.setAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(result);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reads the status field at send time, so every caller sets the status first and the broadcast
     * carries that new value.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent result = new Intent();
        result.setAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null)
        {
            result.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        localBroadcastManager.sendBroadcast(result);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.norterio.anittaatencion.Audio533109.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows, and a receiver calling isLoading or isSaving reads the
                // new value.
                editor.commit();
            }
        }
    }
}
