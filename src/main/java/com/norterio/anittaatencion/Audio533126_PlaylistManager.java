/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through LocalBroadcastManager broadcasts. Each intent's action picks one path in
 * onHandleIntent: loading and saving go through a Playlist.PlaylistLoader, and expansion goes
 * through a Playlist.PlaylistExpander fed from string-array resources. The resulting playlist is
 * kept in a static field that other classes read and write through the package-level accessors.
 * Progress is also committed to SharedPreferences so the static isLoading, isSaving and
 * isExpanding helpers can query it without a service instance. Cancel intents are acted on in
 * onStartCommand, on the main thread, rather than waiting behind queued work.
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

public class Audio533126_PlaylistManager extends IntentService {

	public Audio533126_PlaylistManager() {
		super("Audio533126_PlaylistManager");
	}

	/**
	 * Prefix shared by the action and broadcast names below; the extra keys are built from a
	 * different literal prefix.
	 */
	public static String getActionPrefix() {
		return "com.norterio.anittaatencion.Audio533126.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD =   
		getActionPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME =            
		"com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =   
		"com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =        
		"com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =       
		"com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =  
		"com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =  
		"com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	/**
	 * Carries PlaylistStatus.name() of the status at the moment the broadcast is sent.
	 */
	private static final String EXTRA_STATUS =              
		"com.norterio.anittaatencion.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =         
		"com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any single service instance and is shared with code that calls the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private static final String PREF_FILE = 
		"com.norterio.anittaatencion.Audio533126.PlaylistManager";

	private static final String PREF_FIELD_STATUS = "STATUS";

	/**
	 * In-memory copy used by this instance; the static queries read the preference instead because
	 * they have no instance to ask.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_FIELD_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.
			getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_FIELD_STATUS)) {
			result = PlaylistStatus.valueOf(
					sharedPreferences.getString(PREF_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expansion can end in a save; for
	 * example, EXPANDING makes isLoading, isSaving and isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * If in saving state, don't cancel the loader.
	 */
	@Override
	public void onDestroy() {
		// The loader is left running while SAVING so a save in progress is not cut short, but the
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// stop the current running loader operation
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// stop current running expand operations
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 86400000 ms times 1 gives one
				// day; createLoadIntent always sends 0 instead.
				final long defExtraMaxAgeDays = 1L;
				final long extraMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L * defExtraMaxAgeDays);
				if (extraFilename != null && !"".equals(extraFilename)) {
					Playlist loadedPlaylist = loadPlaylist(extraFilename, extraMaxAgeMillisecs);
					// Cancellation is checked after the load, so a cancelled run reports
					// CANCELLED_LOADING and does not publish the playlist even if one was read.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extraFilename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} 
					else 
					{
						// A null result here leaves whatever loadPlaylist set, such as STALE or
						// NOT_FOUND, and that status name is sent so receivers can tell the cases
						// apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extraFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					// Each id defaults to 0 when absent, and Resources.getStringArray throws for
					// an unknown id, so callers must supply all four arrays.
					int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String extraFilename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty string turns off saving here; a null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean extraFilenameValid = !"".equals(extraFilename);
					boolean extraSaveAfterExpanding = extraFilenameValid && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// The cancelled flag is never cleared, so once set it affects every later
					// intent handled by this service instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Playback state (index, repeat mode, shuffle, position) is copied
							// from the current playlist onto the expander before expanding.
							expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(extraFilesResId);
								final String[] titles = res.getStringArray(extraTitlesResId);
								final String[] descriptions = res.getStringArray(extraDescriptionsResId);
								final String[] trackTypes = res.getStringArray(extraTrackTypesResId);
								expander.currentIndex = playlist.currentIndex;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffle = playlist.shuffle;
								expander.position = playlist.position;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					// Cancellation is checked before the result, so a cancelled expansion is never
					// published even if build() returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else
						if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the static
						// current playlist is replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens only after the EXPANDED broadcast, moving the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (extraSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, extraFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Expansion needs a current playlist, normally set by an earlier successful
					// load.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist holds; savePlaylist reports an error
				// if it is null.
				savePlaylist(getCurrentPlaylist(), extraFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error carrying the filename. The loader is stored in the field so cancel and
	 * onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} catch (IOException iox) {
						iox.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set the error status first, so EXTRA_STATUS carries that error; null ids are simply
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (currentPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the header first and checks the saved age before reading the full playlist. For
	 * example, with a one-day limit, a file saved two days ago gives an age of 172800000, which
	 * exceeds 86400000 and sets STALE with a null result. A negative age also counts as stale, and
	 * a limit of 0 skips the check. If the loader is cancelled or failed after the header, the
	 * result is null and the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long extraMaxAgeMillisecs) {
		Playlist result = null;
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					final long timeNow = System.currentTimeMillis();
					loader.readHeader(this, filename);
					if (!loader.isCancelled() && !loader.isFailed()) {
						final long age = timeNow - loader.savedAtMillis;
						if (extraMaxAgeMillisecs > 0L && (age < 0L || age > extraMaxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService sees the loaded playlist before onHandleIntent stores
							// it as the current playlist.
							AudioService.onPlaylistLoaded(result);
						}
					}
				} catch (FileNotFoundException fnx) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException iox) {
					iox.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return result;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio533126_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so any saved playlist is read
		// regardless of age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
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
		// Cancel intents are still passed on and queued, but onHandleIntent does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}


}
