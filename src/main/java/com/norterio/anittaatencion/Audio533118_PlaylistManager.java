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
public class Audio533118_PlaylistManager extends IntentService {
	/**
	 * Intents are handled one at a time on the worker thread in arrival order. ACTION_CANCEL takes
	 * effect in onStartCommand, so it can reach a task that is still running.
	 */
	public static final String ACTION_LOAD = "com.norterio.anittaatencion.Audio533118.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.norterio.anittaatencion.Audio533118.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.norterio.anittaatencion.Audio533118.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.norterio.anittaatencion.Audio533118.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a different prefix from actions and broadcasts; getActionPrefix does not
	 * cover them.
	 */
	public static final String EXTRA_FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it is shared by every instance of the service in the process. LOAD sets it,
	 * EXPAND replaces it with the expanded playlist, and SAVE writes whatever it holds.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() { return "com.norterio.anittaatencion.Audio533118.PlaylistManager."; }

	/**
	 * @return an intent suitable to start this Playlist Manager service
	 *         with the ACTION_LOAD action
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio533118_PlaylistManager.ACTION_LOAD, null, context, Audio533118_PlaylistManager.class);
		intent.putExtra(Audio533118_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the
		// default is 86400000 ms (24 h).
		intent.putExtra(Audio533118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * @return whether the Playlist Manager is currently loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		// Status comes from shared preferences rather than the instance field, so these static
		// checks work from any context.
		PlaylistStatus status = Audio533118_PlaylistManager.readStatus(context);
		// Return true when the Playlist Manager is either loading or expanding
		// Return false in all other cases (classified in the PlaylistStatus
		// enum)
		
		return (    (status ==  PlaylistStatus.LOADING)
				 || (status ==  PlaylistStatus.EXPANDING));
	}

	/**
	 * @return whether the Playlist Manager is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio533118_PlaylistManager.readStatus(context);
		// Return true when the Playlist Manager is expanding
		// Return false in all other cases (classified in the PlaylistStatus
		// enum)
		
		return (status ==  PlaylistStatus.EXPANDING);
	}

	/**
	 * @return whether the Playlist Manager is currently saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving because an expansion may end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		PlaylistStatus status = Audio533118_PlaylistManager.readStatus(context);
		// Return true when the Playlist Manager is saving or expanding
		// Return false in all other cases (classified in the PlaylistStatus
		// enum)
		
		return (    (status ==  PlaylistStatus.SAVING)
				 || (status ==  PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads and returns the last status of the Playlist Manager stored in shared preferences,
	 * or "UNKNOWN" in case it was never written to preferences
	 * @context Context in which the Playlist Manager must be queried about its status
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		// The preferences file name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences settings = context.getSharedPreferences("com.norterio.anittaatencion.Audio533118.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			readStatus = PlaylistStatus.valueOf(name);
		}
		
		return readStatus;
	}
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio533118_PlaylistManager() {
		super("Audio533118_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file task is left alone while the status is SAVING, so a write in progress is not cut
		// off.
		if (    (this.status != PlaylistStatus.SAVING)
			 && (this.fileTask != null)
			 && (   (this.fileTask.isPending())
					 || (this.fileTask.isRunning())
					 )   ) {
			// Task is still running. Cancel it.
			this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (	 (this.expandTask != null)
			 && (	 (this.expandTask.isPending())
					 || (this.expandTask.isRunning())
					 )   ) {
			// Task is still running. Cancel it.
			this.expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename is checked, so isLoading reports true at once.
				// Any error below overwrites it.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// Handle the load call
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive three ways: the flag set in onStartCommand, or the
					// task states changed by onDestroy without setting the flag.
					if ((!cancelled) && ((this.fileTask == null) || (!this.fileTask.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled()))) {
						if (playlist != null) {
							// Announce the playlist is loaded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						else {
							// Announce the playlist is NOT loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the file task failed.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						// Task has been cancelled. Do not announce anything
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);

						this.broadcastError(filename, null);
					}
				}
				else {
					// No filename specified!!
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already loaded in this process. Its id is captured so
				// that later error broadcasts can name it.
				Playlist playlist = Audio533118_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Handle the action
					String playlistId = playlist.id;
					
					// An absent extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving. A null filename still triggers
					// savePlaylist, which then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (    (!"".equals(filename))
														 && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started skips reading the resources
					// entirely.
					if (this.cancelled) {
						// Task has been cancelled. Do not announce anything
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						this.broadcastError(null, playlist.id);
					}
					else {
						Resources resources = this.getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.currentIndex = playlist.currentIndex;
								expandTask.repeatMode = playlist.repeatMode;
								expandTask.shuffle = playlist.shuffle;
								expandTask.position = playlist.position;
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expand or build shows up only in the task's own
					// state. Any built result is then discarded.
					if ((expandTask != null) && (expandTask.isCancelled())) {
						// Task had been cancelled. Do not announce anything
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// This receives the expanded playlist, before it replaces the loaded one
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Announce the playlist is expanded
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the loaded playlist means a later ACTION_SAVE writes the
							// expanded version.
							setCurrentPlaylist(expandedPlaylist);
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// If the playlist expansion request demanded to also
						// save it, run the "Save" handling as well.
						if (saveAfterExpanding) {
							// savePlaylist moves the status from EXPANDED to SAVING, then to SAVED
							// or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						this.broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand!!
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Handle the action
				this.savePlaylist(Audio533118_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: ACTION_CANCEL is handled in
				// onStartCommand(), before onHandleIntent() is called
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued. The flag is never reset,
			// so it covers every later intent this instance handles.
			if (Audio533118_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handle the action ASAP
				this.cancelled = true;
				if (this.fileTask != null) {
					// Cancel the file task
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					// Cancel the expand task
					this.expandTask.cancel();
				}

				this.stopSelf();
			}
		}

		// The super call queues the intent, including ACTION_CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found, or hits an I/O error.
	 * Cancel and failure leave the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		this.fileTask = new Playlist.PlaylistLoader();
		if (this.fileTask != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				
				// Load the Playlist only if it is *not* stale
				this.fileTask.readHeader(this, filename);
				
				if ((this.fileTask.isCancelled()) || (this.fileTask.isFailed())) {
					return loadedPlaylist;
				}
				long playlistAge = now - this.fileTask.savedAtMillis;

				// Example: with max age 86400000, a file stamped 90000000 ms ago is stale. A
				// timestamp in the future (negative age) is stale too. A max age of 0 or less
				// skips the check.
				if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
					// File containing the Playlist is stale
					this.setStatus(PlaylistStatus.STALE);

					return loadedPlaylist;
				}

				loadedPlaylist = this.fileTask.readPlaylist(this);

				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Every failure path (null playlist, null or empty filename, I/O error) ends in ERROR_SAVING
	 * plus an error broadcast. Only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				this.setStatus(PlaylistStatus.SAVING);

				// This replaces fileTask, so cancel and onDestroy act on the save task. onDestroy
				// spares it while the status is SAVING.
				this.fileTask = new Playlist.PlaylistLoader(playlist);
				if (this.fileTask == null) {
					return;
				}
				try {
					this.fileTask.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);

					// Announce the playlist is saved
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					
					// Done
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);

		this.broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preferences in step. commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Store the status in shared preferences too
		SharedPreferences settings = this.getSharedPreferences("com.norterio.anittaatencion.Audio533118.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * EXTRA_STATUS carries the current status field, so callers set the status first. A null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String id) {
		// Announce the error that occurred
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}
