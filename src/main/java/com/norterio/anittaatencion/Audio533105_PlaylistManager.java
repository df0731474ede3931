/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static query helpers can read progress from any Context. The loaded or
 * expanded playlist is kept in a static field that the load and expand paths replace and that save
 * and expand read. Cancellation comes in through onStartCommand on the main thread, flags the
 * running loader or expander, and is checked by the worker once its current step returns.
 */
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
import com.norterio.anittaatencion.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are queued and handled one at a time in onHandleIntent, so a load, expand and save sent
 * in that order run in that order against the same static playlist.
 */
public class Audio533105_PlaylistManager extends IntentService {

	/**
     * Acciones que este servicio puede manejar
     */
    private static final String ACTION_LOAD = "com.norterio.anittaatencion.Audio533105.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norterio.anittaatencion.Audio533105.PlaylistManager.action.EXPAND";
    /**
     * Never queued work in practice: onStartCommand acts on it at once, and onHandleIntent ignores
     * it when its turn comes.
     */
    private static final String ACTION_CANCEL = "com.norterio.anittaatencion.Audio533105.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.norterio.anittaatencion.Audio533105.PlaylistManager.action.SAVE";

    /**
     * Extras usados en los intents del servicio y en sus anuncios
     */
	private static final String EXTRA_FILENAME = "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent the
	 * load uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.norterio.anittaatencion.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.norterio.anittaatencion.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
     * Prefijo que usará el mánager, y que podrán usar las demás clases para identificar los anuncios de éste
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.norterio.anittaatencion.Audio533105.PlaylistManager.";

    /**
     * Nombre del archivo de las preferencias compartidas por este manager
     */
    private static final String PREFERENCES_FILENAME = 
		PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1);
    

    /**
     * Indica que se ha pedido cancelar; se modifica desde onStartCommand
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    /**
     * Static, so it outlives the service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
	public static String getActionPrefix() {
    	return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
  	/**
  	 * A maximum age of 0 makes loadPlaylist accept the saved file however old it is.
  	 */
  	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio533105_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return serviceIntent;
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * True only while the stored status is LOADING or EXPANDING; every other status, UNKNOWN
     * included, gives false.
     */
    static boolean isLoading(ContextWrapper context) {
    	switch (readStatus(context)) {
    		case SAVING:
    			return false;
    		case LOADING:
    			return true;
    		case EXPANDING:
    			return true;
    	}
    	
    	return false;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	switch (readStatus(context)) {
    		case SAVING:
    			return true;
    		case LOADING:
    			return false;
    		case EXPANDING:
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
    	
    	return result;
    }
    
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
    /**
     * Constructor.
     */
	public Audio533105_PlaylistManager() {
		super("Audio533105_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, which is why
     * cancelling is done here and not by queueing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//Aquí solo se atiende la cancelación; el resto de acciones se procesan en onHandleIntent
        if (intent != null)
        {
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		
        		if (loader != null)
        		{
    				loader.state = LoaderState.CANCELLED;
        		}
        		
        		if (expander != null)
        		{
        			expander.cancel();
        		}
        		
    	        stopSelf();
        	}
        }
        
        // The superclass still queues the intent, including a cancel intent, which onHandleIntent
        // then skips.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone, so shutting down does not cut off a write in
    	// progress.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    	{
			loader.state = LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    /**
     * Each branch ends by setting a final status and sending exactly one broadcast, either a
     * success action or broadcast.ERROR; the save branch does the same through savePlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// An intent built by createLoadIntent carries 0, so the one-day default applies
    			// only to intents built elsewhere.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    					DateUtils.DAY_IN_MILLIS);
    			
    			if (filename != null && !"".equals(filename)) {
	    			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	    			//Si ha sido cancelada la carga, no hay que mostrar la playlist original
	    			if (cancelled || (loader != null && loader.isCancelled()) || 
	    					(expander!= null && expander.isCancelled())) 
	    			{
	    				// A cancelled load reports CANCELLED_LOADING even when loadPlaylist
	    				// returned a playlist, and currentPlaylist is left unchanged.
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
		    		else if (playlist != null)	    		
		    		{
		    			if (playlist != null) {
			    			Intent broadcast = new Intent();
			    			broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			
			    			currentPlaylist = playlist;
			    			broadcast.putExtra(EXTRA_FILENAME, filename);
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			
			    			broadcastManager.sendBroadcast(broadcast);
		    			}
		    		}
		    		else {
		    			Intent result = new Intent();
		    			result.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		    			result.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Carries the status loadPlaylist left behind, for example STALE or
		    			// NOT_FOUND, so receivers can tell why nothing was loaded.
		    			result.putExtra(EXTRA_STATUS, status.name());
		    			result.putExtra(EXTRA_FILENAME, filename);

		    			broadcastManager.sendBroadcast(result);
		    		}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} 
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			final Playlist playlist = currentPlaylist;
    			Playlist expandedPlaylist = null;
    			if (playlist != null) {
    				final String originalId = playlist.id; 
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty filename turns saving off; a null filename still passes this test,
	    			// and savePlaylist then rejects it and broadcasts ERROR_SAVING.
	    			final boolean saveResult = !"".equals(filename) &&
	    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			
	    			//Si ha sido cancelada la carga, no hay que continuar
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    			} else if (playlist != null) {
		    			final Resources resources = getResources();
	    				if (resources != null)
	    				{
	    					expander = new PlaylistExpander(playlist.id, playlist.name);
	    					if (expander != null)
	    					{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								
								// Copies the playback state across so the expanded playlist
								// resumes at the same track, position, repeat mode and shuffle
								// setting.
								expander.currentIndex = playlist.currentIndex;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffle = playlist.shuffle;
								expander.position = playlist.position;
					    		expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
	    					}
	    				}
	    			}
		    			
	    			// expander.cancel() may be called from the main thread during expand(), so
	    			// this check after the call decides whether its result is discarded; the error
	    			// carries the id of the playlist before expansion.
	    			if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, originalId);
	    			} else {
		    			if (expandedPlaylist != null) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				
		    				// AudioService is told first; currentPlaylist is replaced and
		    				// PLAYLIST_EXPANDED sent afterwards.
		    				AudioService.onPlaylistExpanded(expandedPlaylist);
		    				
			    			if (expandedPlaylist != null) {
				    			Intent broadcast = new Intent();
				    			broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    			
				    			currentPlaylist = expandedPlaylist;
				    			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    			
				    			broadcastManager.sendBroadcast(broadcast);
			    			}
			    			
			    			if (saveResult)
			    			{
			    				// Runs after the expanded broadcast, so receivers may see
			    				// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
			    				savePlaylist(expandedPlaylist, filename);
			    			}
		    			}
		    			else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalId);
		    				
		    				return;
		    			}
	    			}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				
    				return;
    			}
    		} 
    		else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again itself; a null current playlist ends in
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		} 
    		else if (ACTION_CANCEL.equals(action)) {
    			//La cancelación ya se atiende en onStartCommand
    		}
		}
	}
	
	/**
	 * Returns null whenever the playlist should not be used: the header read was cancelled or
	 * failed, the file is too old, it is missing, or reading threw an IOException.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try {
				// Taken before the header is read, so the time spent reading does not count toward
				// the playlist's age.
				long currentTimeInMillis = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					//La carga no ha terminado bien, así que debemos descartar la playlist
				}
				else
				{
					long playlistAgeMilliSecs = currentTimeInMillis - loader.savedAtMillis;
					// A savedAtMillis later than now also counts as stale; for example, with a
					// one-day limit a file saved two days ago gives an age of 172800000 ms, above
					// 86400000, and returns null with STALE.
					if (maxAgeMillis > 0 && (playlistAgeMilliSecs < 0 || 
							playlistAgeMilliSecs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						
						return null;
		    		}
		    		
					playlist = loader.readPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		
		    		// Only a playlist that passed the age check reaches AudioService; the caller
		    		// stores it in currentPlaylist only if the load was not cancelled meanwhile.
		    		AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass, which
				// lets a missing file report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    /**
     * Every path ends in one broadcast: PLAYLIST_SAVED after a successful write, otherwise ERROR
     * with ERROR_SAVING, including for a null playlist or a null or empty filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	//Podemos reusar el PlaylistLoader que se usa para la carga para salvar los archivos
        	loader = new PlaylistLoader(playlist);
        	if (loader != null)
			{
				try {
					loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			
	    			broadcastManager.sendBroadcast(broadcast);
		    		
		    		return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * The status extra is read from the field, so callers set the failure status first; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String originalId) {
		Intent result = new Intent();
		result.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (originalId != null)
		{
			result.putExtra(EXTRA_PLAYLIST_ID, originalId);
		}
		
		broadcastManager.sendBroadcast(result);
    }
    
}
