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
 * Loads, expands and saves playlists.
 *
 * Also broadcasts events after carrying out each action, along with the ID of the
 * playlist where appropriate.
 */
public class Audio533123_PlaylistManager extends IntentService 
{
	/**
	 * Filename from which to load, or to which to save, the playlist.
	 */
	public static final String
		EXTRA_FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age after which a loaded playlist is considered stale.
	 */
	public static final String
		EXTRA_MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ID of the resource array that contains the URL or filenames of the tracks in a 
	 * playlist.
	 */
	public static final String
		EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID of the resource array that contains the titles of the tracks in a 
	 * playlist.
	 */
	public static final String
		EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID of the resource array that contains a description of each 
	 * track in a playlist.
	 */
	public static final String
		EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID of the resource array that contains a string representation of the type of each 
	 * track.
	 */
	public static final String
		EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * After a playlist has been expanded, should it be saved to the file named by
	 * EXTRA_FILENAME?
	 */
	public static final String
		EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status of the playlist manager (the name of a PlaylistStatus value).
	 */
	public static final String
		EXTRA_STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";

	/**
	 * ID of the playlist concerned.
	 */
	public static final String
		EXTRA_PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Loads the playlist specified in the intent.
	 */
	public static final String
		ACTION_LOAD = "com.norterio.anittaatencion.Audio533123.PlaylistManager.action.LOAD"; //$NON-NLS-1$

	/**
	 * Saves the current playlist to the file specified in the intent.
	 */
	public static final String
		ACTION_SAVE = "com.norterio.anittaatencion.Audio533123.PlaylistManager.action.SAVE"; //$NON-NLS-1$

	/**
	 * Expands the current playlist using the resource arrays specified in the intent.
	 */
	public static final String
		ACTION_EXPAND = "com.norterio.anittaatencion.Audio533123.PlaylistManager.action.EXPAND"; //$NON-NLS-1$

	/**
	 * Cancels loading or expanding of a playlist.
	 */
	public static final String
		ACTION_CANCEL = "com.norterio.anittaatencion.Audio533123.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

	/**
	 * Playlist was loaded.
	 */
	public static final String
		BROADCAST_PLAYLIST_LOADED = "com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

	/**
	 * Playlist was not loaded (for example because it was stale or not found).
	 */
	public static final String
		BROADCAST_NOT_LOADED = "com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

	/**
	 * There was an error loading, expanding or saving the playlist, or the operation 
	 * was cancelled.
	 */
	public static final String
		BROADCAST_ERROR = "com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * Playlist was expanded; its ID is in the extra EXTRA_PLAYLIST_ID.
	 */
	public static final String
		BROADCAST_PLAYLIST_EXPANDED = "com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

	/**
	 * Playlist was saved to the file named in the extra EXTRA_FILENAME.
	 */
	public static final String
		BROADCAST_PLAYLIST_SAVED = "com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	/**
	 * ACTION_PREFIX doubles as the SharedPreferences file name, so setStatus and readStatus share
	 * one store. PREF_STATUS is the key that holds a PlaylistStatus name.
	 */
	static final String
		ACTION_PREFIX = "com.norterio.anittaatencion.Audio533123.PlaylistManager", //$NON-NLS-1$
		PREFS_NAME = ACTION_PREFIX,
		PREF_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Local broadcast manager used to send events.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and cancellation passes between them through these
	 * fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist. Here it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist; 

	public Audio533123_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio533123_PlaylistManager");
	}

	/**
	 * Creates an Intent that can be used to load a playlist.
	 * @param context	Context
	 * @param filename	Filename of the playlist file
	 * @return			Intent that loads the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Loads the playlist stored in the specified filename.
	 * 
	 * @param filename			Filename of the playlist file.
	 * @param maxAgeMSecs		Maximum age (in milliseconds) before a playlist should be
	 * 							considered 'stale'; 0 for no limit.
	 * @return					The playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try 
			{
				// The time is taken before loading, so the time spent loading doesn't add to the
				// age.
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);

				// A cancelled or failed loader leaves playlist null and the status unchanged here.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.savedAtMillis;
					// A negative age, where the timestamp is later than now, also counts as stale.
					// Example: a limit of 86400000 ms and an age of 90000000 ms gives STALE.
					if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix()
	{
		// Example: "com.norterio.anittaatencion.Audio533123.PlaylistManager.", which begins
		// every ACTION_ and BROADCAST_ constant.
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if (playlist != null 
				&& filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved.
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
				// Returning here keeps the error path below for failed or rejected saves only.
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// commit() writes synchronously, so static readers such as isLoading see the new status
		// once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * This reads the status field, so callers set the status first. A null filename or ID is left
	 * out of the intent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) 
	{
		// EXPANDING counts as loading too.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end with a save.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}	

	private static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS))
		{
			// setStatus writes this value from status.name(). valueOf throws for a string that
			// names no constant.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    @Override 
     public void onCreate() 
     {
    	super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
     } 

    @Override
    public void onDestroy()
    {
		// A save in progress is left to finish. Only loading, or pending or running expansion, is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null 
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here on the main thread, so it takes effect while onHandleIntent
			// is still busy with an earlier intent rather than waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
	
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// Passing the intent to super still queues the cancel intent, and onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day, and applies when the
				// extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename))
				{
					// Cancellation is checked only after loadPlaylist returns. A cancelled load
					// reports an error even if a playlist was read, and currentPlaylist is not
					// replaced.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Is the task is being stopped?
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast that the playlist was loaded.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(localIntent);
						}
					}
					else
					{
						// Broadcast that the playlist was not loaded.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist left, such as STALE or NOT_FOUND.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					String id = oldPlaylist.id;
					String filename;
					Playlist playlist = null;

					// A missing resource ID defaults to 0, which names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving. A missing one still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Is the task is being stopped?
					if (cancelled)
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						// Load resource arrays and expand the playlist using these names.
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is seeded with the old playlist's id and name. Its
							// description, author, imageUrl and link are copied below.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null)
							{
								String[] tracks = resources.getStringArray(filesID),
										titles = resources.getStringArray(titlesID),
										descriptions = resources.getStringArray(descriptionsID),
										trackTypes = resources.getStringArray(trackTypesID);

								expander.currentIndex = oldPlaylist.currentIndex;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.shuffle = oldPlaylist.shuffle;
								expander.position = oldPlaylist.position;
								playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence over a built playlist and reports
					// CANCELLED_EXPANDING with the old id.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// Broadcast that the playlist was expanded.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}

						// The save runs only after the EXPANDED broadcast, so receivers learn of
						// the expansion before any save result.
						if (saveAfterExpand)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds. With none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do, the operation is stopped in onStartCommand.
			}
		}
	}
}
