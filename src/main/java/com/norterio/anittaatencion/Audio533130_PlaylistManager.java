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
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 * The manager is driven via intents; results are sent as local broadcasts.
 */
public class Audio533130_PlaylistManager extends IntentService {
  /*
   * CONSTANTS
   */

  // Intent actions.
  private static final String ACTION_PREFIX = "com.norterio.anittaatencion.Audio533130.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Keys in the intent extras.
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Broadcast intent actions.
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

  private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

  private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

  private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

  private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

  private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

  // Shared preferences holding the manager status.
  private static final String SHARED_PREFS_NAME = "com.norterio.anittaatencion.Audio533130.PlaylistManager";

  private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86400000.
   */
  private static final long MILLISECS_PER_DAY = 86400000;

  /*
   * THE PLAYLIST MANAGER
   */

  // The last loaded or expanded playlist.
  private static Playlist currentPlaylist = null;

  // For cancelling the loader and the expander.
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  // Status of the PlaylistManager.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name is passed to IntentService for its worker thread.
   */
  public Audio533130_PlaylistManager() {
    super("Audio533130_PlaylistManager");
  }

  /**
   * Creates the intent for loading a playlist in the playlist manager.
   * 
   * @param context
   *          The context the intent is created for
   * @param filename
   *          The file the playlist is loaded from
   * @return The intent for loading a playlist
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context,
        Audio533130_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a load started with this intent
    // accepts a saved playlist of any age. The one-day default applies only when this extra is
    // absent.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return loadIntent;
  }

  /** Loads a previously saved playlist. Time consuming. */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
    Playlist loadedPlaylist = null;

    // Make sure there's a loader object.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      long now = 0;
      try {
        // The time is taken before the header is read, so the age is measured from the start of
        // the load.
        now = System.currentTimeMillis();

        // Read the header of the playlist
        loader.readHeader(this, filename);

        // Returns null without changing the status, so after a cancel or failure it stays LOADING
        // until the caller sets it.
        if (loader.isCancelled() || loader.isFailed()) {
          return loadedPlaylist;
        }

        // Determine the age of the saved playlist.
        long ageMillisec = now - loader.savedAtMillis;

        // Negative age means the clock was set back.
        // If the playlist is older than it should then don't load it.
        if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
          // Signal the staleness of the available playlist.
          setStatus(PlaylistStatus.STALE);
          // Returns null with status STALE. onHandleIntent then sends PLAYLIST_NOT_LOADED carrying
          // that status.
          return loadedPlaylist;
        }

        // Load the entire playlist.
        loadedPlaylist = loader.readPlaylist(this);
        // FRESH is set before AudioService is notified.
        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(loadedPlaylist);

      } catch (FileNotFoundException fnf) {
        // This catch must stay ahead of the IOException catch, because FileNotFoundException is a
        // subclass and would never be reached otherwise.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /** Returns the prefix to all intent actions sent to the playlist manager. */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /** Sets the current playlist in the playlist manager. */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /** Stores the playlist in the given file. */
  private void savePlaylist(Playlist playlist, String filename) {
    // Sanity checks.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replacing the loader field lets cancel and onDestroy see the saving loader. The SAVING
    // status set just above makes onDestroy leave it running.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null) {
      return;
    }

    try {
      loader.save(this, filename);

      setStatus(PlaylistStatus.SAVED);

      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the status of the playlist manager both locally and in the
   * shared preferences read by outside clients.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is updated first because broadcastError reads status.name() from it.
    this.status = status;

    SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME,
        MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
        // commit() writes synchronously. This runs on the worker thread, so the main thread is not
        // blocked.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    // Error happened, for example the playlist could not be saved.
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent here is whatever was last set, so callers set the error status before
    // calling this.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /** Returns whether the PlaylistManager is expanding the playlist. */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /** Returns whether the PlaylistManager is loading or expanding the playlist. */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading as well.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns whether the PlaylistManager is saving the playlist. Also true
   * while expanding.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  private static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (settings != null && settings.contains(SHARED_PREFS_STATUS_KEY)) {
      String statusString = settings.getString(SHARED_PREFS_STATUS_KEY,
          PlaylistStatus.UNKNOWN.name());
      // Only setStatus writes this key, always with name(). Renaming a PlaylistStatus constant
      // makes valueOf throw IllegalArgumentException for a value stored under the old name.
      managerStatus = PlaylistStatus.valueOf(statusString);
    }
    return managerStatus;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Don't cancel file saving.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      // The loader state is set directly. While SAVING the loader is skipped, so a save in
      // progress finishes even when the service is destroyed.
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
        // First thing is to set the status; otherwise the UI may not
        // know of the start of processing.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Maximum age of the saved playlist, one day by default.
        final long maxPlaylistAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            MILLISECS_PER_DAY);

        // Null and empty filenames are both rejected. A missing max-age extra means one day. A
        // value of 0 or less disables the age check.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisec);

        // If there was a request to cancel the load task then it
        // may cancel it before it calls the playlist loader or
        // after it returns from it.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            // Signal to the requesting activity that the playlist is loaded.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is static and is replaced only after a successful load. It is set
            // before the broadcast, so receivers calling getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // Signal to the requesting activity that the playlist is not loaded.
          // The status tells why.
          Intent broadcast = new Intent();
          broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
          // failed.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The source id is kept for the cancellation broadcast below.
        String playlistIdSnapshot = playlist.id;

        // All four array ids must be supplied. A missing extra gives 0, and getStringArray throws
        // Resources.NotFoundException for that id.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename disables saving even when the flag is set. A null filename does not,
        // and then savePlaylist reports ERROR_SAVING.
        final boolean isToBeSaved = "".equals(saveFilename) ? false : intent
            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else if (playlist != null) {

          final Resources resources = getResources();
          if (resources != null) {
            // Set the expander that will do the work.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] types = resources.getStringArray(typesResId);

              // Copy the attributes of the playlist being expanded.
              expander.currentIndex = playlist.currentIndex;
              expander.repeatMode = playlist.repeatMode;
              expander.shuffle = playlist.shuffle;
              expander.position = playlist.position;

              expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
            }
          }
        }

        if (expander != null && expander.isCancelled()) {
          // If there was a request to cancel the expand task then it
          // may cancel it before it calls the playlist expander or
          // after it returns from it.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistIdSnapshot);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {

            // Signal to the requesting activity that the playlist is expanded.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so that receivers read the expanded playlist.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          if (isToBeSaved) {
            // Saving runs after the EXPANDED broadcast, so the status moves EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, saveFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts the error.
        final Playlist playlist = getCurrentPlaylist();

        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, saveFilename);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Long-running work checks this flag instead of being interrupted.
        cancelled = true;

        // CANCEL is handled here rather than in onHandleIntent. onHandleIntent processes intents
        // one at a time, so a queued CANCEL would arrive only after the running load or expand had
        // finished.
        if (loader != null) {
          // Forcing this object to close may cause inconsistent state.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          // Similarly forcing this object to close may cause
          // inconsistent state.
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels whatever is still pending or
        // running.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by super and later reaches onHandleIntent, where no branch
    // matches it.
    return super.onStartCommand(intent, flags, startId);
  }
}
