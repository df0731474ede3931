/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome through
 * in-process broadcasts. LOAD, EXPAND and SAVE intents are queued and handled one at a time on the
 * worker thread. CANCEL is handled at once on the main thread by flagging cancellation and
 * cancelling the active loader or expander. Each step writes a status into both a field and shared
 * preferences, so the static query methods can read progress from any context. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE work on.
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

public class Audio533096_PlaylistManager extends IntentService
{	
	/**
	 * Namespaces the action and broadcast strings; the extra keys are literal strings that do not
	 * use this prefix.
	 */
	public static String getActionPrefix() { return
			"com.norterio.anittaatencion.Audio533096.PlaylistManager.";
	}
	
	// Intent Actions
	//
	private static final String
		ACTION_PLAYLIST_MANAGER_LOAD = getActionPrefix()+"action.LOAD",
		ACTION_PLAYLIST_MANAGER_CANCEL = getActionPrefix()+"action.CANCEL",
		ACTION_PLAYLIST_MANAGER_EXPAND = getActionPrefix()+"action.EXPAND",
		ACTION_PLAYLIST_MANAGER_SAVE = getActionPrefix()+"action.SAVE";
	
	// Broadcast Intents
	//
	static final String
		BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED",
		BROADCAST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	// Intent Extra values
	//
	static final String
		EXTRA_FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";

	// Shared Preferences holding the current status
	//
	private static final String
		PREFS_PLAYLIST_MANAGER_KEY = "com.norterio.anittaatencion.Audio533096.PlaylistManager",
		PREF_STATUS = "STATUS";
	
	/**
	 * Obtained in onCreate; its broadcasts reach only receivers registered in this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent with no max-age
	 * extra would instead fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio533096_PlaylistManager.class);
		intent.putExtra(Audio533096_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audio533096_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * EXPANDING counts as loading because an expand replaces the current playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * EXPANDING also counts as saving because an expand may end by saving the result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values are only ever written by
	 * setStatus as enum names, so valueOf converts them back.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
		    if (prefs.contains(PREF_STATUS)) return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}

	/**
	 * Mirrors the last status written to preferences; broadcastError and the NOT_LOADED broadcast
	 * read it, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	

	public Audio533096_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio533096_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// During a save, the loader field holds the saving loader, so it is not marked cancelled
		// here. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))   {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction(); 
			// CANCEL is handled here rather than in onHandleIntent, which would only see it after
			// the queued job finished. The intent still reaches super and is queued, but no branch
			// in onHandleIntent matches it.
			if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((playlistFilename == null) || ("".equals(playlistFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist == null) {
						// A null playlist carries the status loadPlaylist left behind, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			
				
			} else
			if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				Playlist expandedPlaylist;
				Resources resources;
				String playlistId;
				if ((playlist = currentPlaylist) != null) {
					playlistId = playlist.id;
					// Each missing resource extra defaults to 0 and is passed as is to
					// getStringArray.
					final int filesIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING for it.
					boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if ((playlist != null) && ((resources = getResources()) != null)) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesIds);
							final String[] titles = resources.getStringArray(titlesIds);
							final String[] descriptions = resources.getStringArray(descriptionsIds);
							final String[] trackTypes = resources.getStringArray(trackTypesIds);
							// Copies the playback index, repeat mode, shuffle and position so the
							// expanded playlist resumes where the old one stood.
							this.expander.currentIndex = playlist.currentIndex;
							this.expander.repeatMode = playlist.repeatMode;
							this.expander.shuffle = playlist.shuffle;
							this.expander.position = playlist.position;
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					
					// A cancel that arrives while expand runs is detected here, after the fact,
					// and the expanded result is dropped.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else { 
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the broadcast and
							// before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Runs on the same worker thread, so status moves from EXPANDED to
								// SAVING and then to SAVED or ERROR_SAVING within this job.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else
			if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String playlistToSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, for example before any load; savePlaylist
				// turns that into ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistToSaveFilename);
			} 
		}
	}

	
	/**
	 * Reads the header first, so a stale file is rejected without reading the whole playlist. It
	 * returns null when the playlist is stale, missing, unreadable, cancelled or failed, and
	 * leaves the matching status behind.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
		        long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (! (loader.isCancelled() || loader.isFailed())) {
			        // Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago,
			        // age exceeds the limit and the result is STALE.
			        long age = now - loader.savedAtMillis;
					// A negative age means the saved time lies in the future; it is treated as
					// stale whenever a max age is set.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} 
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnf_e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) setStatus(errorStatus);
		}
		return playlist;
	}
	

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * the playlist through a loader wrapping it and broadcasts SAVED or ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistToSaveFilename)
	{
		if ((playlist == null) || (playlistToSaveFilename == null) || ("".equals(playlistToSaveFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistToSaveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; onDestroy checks the status so it does not cancel this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistToSaveFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistToSaveFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistToSaveFilename, null);
				}
			}
		}
	}


	// The Status is broadcasted in two ways: through Intents, and through the Shared Preferences
	//
	private void setStatus(PlaylistStatus status) {
		// Set before the preference write, so a broadcast sent right after uses the new status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString(PREF_STATUS, status.name());
		        // commit writes synchronously, so a getStatus call made after setStatus returns
		        // sees the new value.
		        editor.commit();
		    }
		}
	}

	/**
	 * Sent for every failure and cancellation, and always carries the current status. The filename
	 * and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
