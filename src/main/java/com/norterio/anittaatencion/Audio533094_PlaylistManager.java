package com.norterio.anittaatencion;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.norterio.anittaatencion.Playlist.PlaylistExpander;
import com.norterio.anittaatencion.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading, expanding and saving playlists.
 */
public class Audio533094_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for the service actions and its broadcasts; getActionPrefix returns it to
	 * callers outside the class.
	 */
	private static final String ACTION_PREFIX =
		"com.norterio.anittaatencion.Audio533094.PlaylistManager.";
	private static final String FILES_RES_ID_EXTRA =
          "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
          "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
    		"com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
    		"com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String FILENAME_EXTRA =
    		"com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
    		"com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Status is kept in this preferences file as well as the field, so the static isLoading,
     * isSaving and isExpanding checks work from any context without a service instance.
     */
    private static final String SHARED_PREFS_NAME =
    		"com.norterio.anittaatencion.Audio533094.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String STATUS_EXTRA =
    		"com.norterio.anittaatencion.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS_EXTRA =
    		"com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA =
    		"com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.CANCEL";
    
    private static final String PLAYLIST_LOADED_BROADCAST =
          ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST =
    		ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Static so a loaded or expanded playlist outlives this service instance; IntentService stops
     * once its queue is empty, and the next instance reads the playlist back from here.
     */
    private static Playlist sharedPlaylist;
    
    /** The loading/saving status. */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    
    /**
     * Creates an IntentService. Invoked by the Android framework when the
     * service is started.
     */
    public Audio533094_PlaylistManager() {
        super("Audio533094_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Creates an intent for loading a playlist file asynchronously. The loaded
     * [Playlist] is exposed to subsequent lifecycles via the [sharedPlaylist]
     * static property and is broadcast to any interested activities via the
     * [PLAYLIST_LOADED_BROADCAST] action. The status of the operation can be
     * queried from the [isLoading(ContextWrapper)] static method.
     *
     * @param context the current application context.
     * @param filename the name of the playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent returnValue = new Intent(LOAD_PLAYLIST_ACTION, null, context,
			Audio533094_PlaylistManager.class);
    	returnValue.putExtra(FILENAME_EXTRA, filename);
    	// Zero turns the staleness check off, so a load started through this intent accepts a
    	// playlist of any age.
    	returnValue.putExtra(MAX_AGE_MILLISECS_EXTRA, (long)0);
    	return returnValue;
    }
    
    /**
     * Load playlist.
     *
     * @param filename the filename
     * @param maxAgeMillisecs the maximum accepted age, or zero for any age
     *
     * @return the in-memory playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Null when the playlist is stale, missing, unreadable, cancelled or failed; status tells
    	// the first three apart.
    	Playlist returnValue = null;
    	// Load the playlist synchronously.
    	loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Taken before the load, so the time spent reading does not count toward the age.
    			long startTime = System.currentTimeMillis();
    			loader.readHeader(this, filename);
    			// Don't bother doing anything if the load was cancelled
    			// or failed.
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				// Example: a limit of one day (86,400,000) and a playlist stamped 25 hours
    				// before startTime gives age 90,000,000, so it is rejected as STALE. A
    				// timestamp later than startTime makes age negative, which is also rejected
    				// when a limit is set.
    				long age = startTime - loader.savedAtMillis;
    				// If this function has been invoked with a max age other
    				// than zero, that means we won't use the loaded playlist
    				// if it's stale.
    				if ((maxAgeMillisecs > 0)
    						&& ((age < 0) || (age > maxAgeMillisecs))) {
    			        // Playlist is stale, and caller wants a fresh one.
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					// Get the in-memory playlist from the loader.
    					returnValue = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
    					AudioService.onPlaylistLoaded(returnValue);
    				}
    			}
    		} catch (FileNotFoundException ffnf) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
        return returnValue;
    }

    /**
     * Whether the stored status shows a load or an expansion in progress.
     */
    static boolean isLoading(ContextWrapper containingContext) {
    	// EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
    	// during an expansion.
    	PlaylistStatus status = readStatus(containingContext);
    	return (status == PlaylistStatus.LOADING)
        		|| (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Whether the stored status shows a save or an expansion in progress.
     */
    static boolean isSaving(ContextWrapper containingContext) {
    	PlaylistStatus status = readStatus(containingContext);
    	return (status == PlaylistStatus.SAVING)
        		|| (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets the expanding status.
     */
    static boolean isExpanding(ContextWrapper containingContext) {
    	return readStatus(containingContext) == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Gets the stored loading/saving status.
     */
    private static PlaylistStatus readStatus(ContextWrapper containingContext) {
    	PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = containingContext.getSharedPreferences(
    			SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if ((sp != null) && (sp.contains(STATUS_KEY))) {
    		// The stored string must be a PlaylistStatus constant name; valueOf throws for any
    		// other, so renaming a constant affects values already stored.
    		returnValue = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return returnValue;
    }
    
    /**
     * Stores the new status in shared preferences and in memory.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first because broadcastError reads the field, not the preferences.
    	status = newStatus;
    	SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME,
    			Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString(STATUS_KEY, status.name());
    			// commit blocks until written; every caller of setStatus runs on the IntentService
    			// worker thread.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Gets in-memory playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return Audio533094_PlaylistManager.sharedPlaylist;
    }
    
    /**
     * Sets in-memory playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio533094_PlaylistManager.sharedPlaylist = playlist;
    }
    
    /**
     * Gets broadcast message prefix.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * First-time initialization for the service.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Results go only to receivers registered with this in-process LocalBroadcastManager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    /**
     * Cancels an in-progress load or expansion.
     */
    public void onDestroy() {
    	// A running save is left alone because savePlaylist reuses the loader field; only a
    	// pending or running load is marked cancelled.
    	if ((status != PlaylistStatus.SAVING) && (loader != null)
    		&& (loader.isPending()
    			|| loader.isRunning())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// The expander may be left from an earlier intent; only one still pending or running is
    	// cancelled.
    	if ((expander != null)
    			&& (expander.isPending()
    					|| expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
     * The IntentService calls this method from the default worker thread
     * with the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on one worker thread, one intent at a time, so LOAD, EXPAND and SAVE requests sent
        // together execute in the order sent.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
            	// Set first so isLoading reports true while the file is read.
            	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMillisecs = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
            	// A null or empty name fails at once without creating a loader.
            	if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	} else {
            		Playlist loadedPlaylist = loadPlaylist(
            				filename, maxAgeMillisecs);
            		// Cancellation by the loader, an expander or a cancel request turns the
            		// outcome into CANCELLED_LOADING and an error broadcast, even when a playlist
            		// was loaded.
            		if (!cancelled && ((loader == null) || !loader.isCancelled())
    						&& ((expander == null) || !expander.isCancelled())) {
            			if (loadedPlaylist != null) {
                            final Intent notificationIntent = new Intent();
                            notificationIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            notificationIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Put playlist into local member for future references
                            // by this and subsequent services.
                            sharedPlaylist = loadedPlaylist;
                            notificationIntent.putExtra(FILENAME_EXTRA,
            						             filename);
                            notificationIntent.putExtra(
                            		PLAYLIST_ID_EXTRA,
                            		loadedPlaylist.id);
                            // sharedPlaylist is assigned before this send, so receivers can read
                            // it through getCurrentPlaylist.
                            broadcastManager.sendBroadcast(notificationIntent);
            			} else {
                            final Intent notificationIntent = new Intent();
                            notificationIntent.setAction(
                            		PLAYLIST_NOT_LOADED_BROADCAST);
                            notificationIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Status tells receivers why nothing was loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notificationIntent.putExtra(STATUS_EXTRA,
            						             status.name());
                            notificationIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(notificationIntent);
            			}
            		} else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
            		}
            	}
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            	// Expansion works on the playlist left by an earlier load or expansion; with none,
            	// it ends as ERROR_EXPANDING with neither filename nor id in the broadcast.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist loadedPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
            	if (loadedPlaylist != null) {
            		String loadedPlaylistID = loadedPlaylist.id; 
                    // All four resource ids must be supplied; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                    		FILES_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(
                    		TRACK_TYPES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(
                    		TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(
                    		DESCRIPTIONS_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving afterwards needs the flag and a filename other than ""; a null
                    // filename passes this check, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = intent.getBooleanExtra(
                    		SAVE_AFTER_EXPANDING_EXTRA, false)
            				&& !"".equals(filename);
            		if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        expandedPlaylist = null;
            		} else if (loadedPlaylist != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
		                    expander = new PlaylistExpander(
		                    		loadedPlaylist.id, loadedPlaylist.name);
		                    if (expander != null) {
	                        	String[] filenames = resources.getStringArray(
	                        			filesResId);
	                        	String[] trackTypes =
	                        			resources.getStringArray(
	                        					trackTypesResId);
	                        	String[] titles = resources.getStringArray(
	                        			titlesResId);
	                        	String[] descriptions =
	                        			resources.getStringArray(
	                        					descriptionsResId);
	                        	// Playlist-level metadata is copied from the loaded playlist; only
	                        	// the tracks come from the resource arrays.
	                        	expander.currentIndex = loadedPlaylist.currentIndex;
			        			expander.repeatMode = loadedPlaylist.repeatMode;
			        			expander.shuffle = loadedPlaylist.shuffle; 
	                        	expander.position = loadedPlaylist.position;
		                        // Build the expanded playlist from the
		                        // resource arrays.
		        				expandedPlaylist = expander.expand(filenames,
		        						titles, descriptions, trackTypes).build();
		                    }
	                    }
            		}
					// A cancellation seen after the build wins over the built playlist, which is
					// then not published.
					if ((expander != null) && expander.isCancelled()) {
		    			// Expansion cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistID);
					} else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// Hand the expanded playlist to the audio service.
						AudioService.onPlaylistExpanded(
								expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent notificationIntent = new Intent();
                            notificationIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            notificationIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Put playlist into local member for future references
                            // by this and subsequent services.
                            sharedPlaylist = expandedPlaylist;
                            notificationIntent.putExtra(
                            		PLAYLIST_ID_EXTRA,
                            		expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notificationIntent);
                        }
						// Status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING; the expanded
						// broadcast is sent before the save starts.
						if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
						}
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistID);
                    }
            	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                    		null);
            	}
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the last load or expansion left in sharedPlaylist; null gives
            	// ERROR_SAVING.
            	Playlist playlist = sharedPlaylist;
            	String filename = intent.getStringExtra(FILENAME_EXTRA);
            	savePlaylist(playlist, filename);
            } else if (CANCEL_EXPAND_PLAYLIST_ACTION.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * @param playlist the playlist to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null filename or an empty filename all end as ERROR_SAVING with an
    	// error broadcast.
    	if ((playlist == null) || (filename == null)
				|| "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
            		null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
        	// Create a PlaylistLoader from the in-memory playlist data.
        	loader = new PlaylistLoader(playlist);
        	if (loader != null) {
        		try {
        			// The loader field now holds this save, and status is SAVING, so onDestroy
        			// leaves it running.
        			loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent notificationIntent = new Intent();
                    notificationIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    notificationIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    // Put filename in intent for future references.
                    notificationIntent.putExtra(FILENAME_EXTRA,
		    					  filename);
                    broadcastManager.sendBroadcast(notificationIntent);
        		} catch (IOException ioe) {
        			ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,
                    		null);
        		}
        	}
    	}
    }

	/**
	 * Sends the current status, so callers set the failing status first. Filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(ERROR_BROADCAST);
        notificationIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        // Put status in intent for future references.
        notificationIntent.putExtra(STATUS_EXTRA,
        		status.name());
        if (filename != null) {
        	notificationIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(notificationIntent);
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, before it is queued, so a cancel takes
        // effect while onHandleIntent is still busy with earlier work.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_EXPAND_PLAYLIST_ACTION.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                stopSelf();
            }
        }
    	// The cancel intent is still queued as usual; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
