/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView and
 * sends play, pause, stop, previous and next to a bound AudioService as start intents. Loading and
 * expanding the playlist run in Audio533109_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver copies playback state onto the
 * seek bar, time texts, title and play/pause buttons. Shuffle and repeat modes are kept in a named
 * preferences file and pushed to both the local and the service playlists. The service is bound in
 * onStart and unbound in onStop, with the receivers registered and unregistered in the same pair,
 * so audioService may be null on many paths and is checked before use. Long-pressing a row opens a
 * context menu for track info, sharing, cache actions and setting a track as ringtone,
 * notification or alarm sound once the needed permissions are granted.
 */
package com.norterio.anittaatencion;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as click listener for the playback buttons and as item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action ends up in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio533109 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	// Internal IDs
	private static final int SETTINGS_ACTIVITY_NUMBER = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each
	 * time showDialog is called.
	 */
	static final int METADATA_DIALOG_ID = 2;
	static final int DIALOG_GETTING_METADATA = 3;

	// Context menu groups
	static final int DIALOG_RINGTONE = 1;
	static final int DIALOG_NOTIFICATION_SOUND = 2;
	static final int DIALOG_ALARM_SOUND = 3;
	static final int DIALOG_SHARE = 4;
	static final int DIALOG_TRACK_INFO = 6;
	static final int DIALOG_CACHE_QUEUE = 11;
	static final int DIALOG_CACHE_DOWNLOAD = 12;
	static final int DIALOG_CACHE_CANCEL = 13;
	static final int DIALOG_CACHE_STREAM = 14;
	static final int DIALOG_CACHE_PLAY = 15;
	static final int DIALOG_CACHE_PAUSE = 16;
	static final int DIALOG_CACHE_STOP = 17;
	static final int DIALOG_CACHE_RESET = 18;
	static final int DIALOG_CACHE_REMOVE = 19;

	/**
	 * Keys in this activity's own getPreferences file, written by savePlaybackPosition;
	 * PREF_LIST_INDEX is read back by refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
	 * so the track-info dialog, spinner and title survive recreation.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Period in milliseconds between progressRunnable updates of the seek bar and current time
	 * while audio plays.
	 */
	private static final long CHECK_PROGRESS_INTERVAL = 1000L;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached with the material theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	// Set these to true to enable the corresponding context menu item
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * -1 means not yet resolved; onCreate replaces it with ResourceUtils.getDefaultValue, and the
	 * share paths use it for the fallback label.
	 */
	int appLabelRes = -1;
	private int toolbarSwatch;
	/**
	 * Tint for buttons and texts, and the derived tint for inactive mode indicators; both are
	 * overwritten by applyToolbarTheme, which onCreate calls, so these starting values apply only
	 * before that.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of stacking another.
	 */
	private Toast toast = null;

	// Holds a reference to the currently connected service
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and onStop or disconnect; serviceStarting
	 * blocks a second bindService while a bind started by onStart or playTrackAt is still pending,
	 * and onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceStarting;

	/**
	 * True when the track list can be expanded through the playlist manager; then onStop saves the
	 * playlist to file and onRestart reloads ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the metadata dialog is up; cleared by its OK and cancel handlers and saved across
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * When set, playback of track 0 starts as soon as both the service and the playlist exist; the
	 * service connection and refreshPlaylistAdapter clear it after acting.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts the spinner then.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh item, true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;

	/**
	 * Volatile because MetadataTask's error callback writes it while isNewHtml reads it; it holds
	 * the last live-stream URI whose metadata lookup failed.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose information is being fetched; set before showDialog(DIALOG_GETTING_METADATA) and
	 * cleared by showTrackInfo, cancel or onDestroy, and saved as a Parcelable so a fetch can
	 * restart after recreation.
	 */
	AudioItem pendingTrack;

	/**
	 * The loader currently running, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoLoader;

	/**
	 * Contents of the metadata dialog, filled by showTrackInfo, read by onPrepareDialog and saved
	 * in onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private CacheSyncTask cacheTask;

	/**
	 * Returns false for a null URI and for the URI that failed last, so onPrepareDialog skips a
	 * network lookup known to fail and shows empty metadata instead.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * A file counts as cached only when the cache service is connected, the name is non-empty and
	 * the path from getFilePath exists on disk; any of these missing gives false.
	 */
	private boolean isCachedFile(String fileName)
	{
		return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists());
	}

    /**
     * Brings the cache service's per-item states in line with the files on disk and with what the
     * playback service is doing, off the UI thread, and reports whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
		/**
		 * Must be set before execute, since doInBackground and onPostExecute dereference it
		 * directly.
		 */
		Audio533109 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever a cache state is written, so the list is redrawn only after a
            // real change.
            boolean listChanged = false;

            // With no playlist or no connected cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Settings are read once per run; with caching off, every cached file counts as
                // unavailable below and its item is marked not downloaded.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, an empty item stands in for the current
                    // one, so the playing-state updates at the end of the loop are skipped for
                    // every row.
                    boolean isThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Checks isCancelled on each row so onStop's cancel ends the scan promptly.
                    for (int index = 0; ((index < count) && (!isCancelled())); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded get their file
                            // state reconciled; the service's current item is still updated
                            // further down either way.
                            if (activity.audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // An item flagged cached whose file is gone, or with caching
                                // turned off, loses its downloaded flag.
                                if (cacheItem.cached)
                                {
                                    boolean cacheAvailable = (cacheEnabled && activity.isCachedFile(cacheItem.filePath));

                                    if (!cacheAvailable)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An item in the DOWNLOADED state but not flagged cached is
                                    // promoted when its file exists and reset to NONE otherwise;
                                    // both outcomes count as a change.
                                    boolean cacheAvailable = (cacheEnabled && activity.isCachedFile(cacheItem.filePath));

                                    if (cacheAvailable)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                // Read from the CacheItem object fetched above, before the
                                // downloaded flag or state was rewritten for this row.
                                CacheItem.CacheState playState = cacheItem.state;

                                // Queued downloads start only with downloads enabled, and only for
                                // cacheable items that are not live streams.
                                if (downloadEnabled && playState == CacheItem.CacheState.QUEUED)
                                {
                                    // Queued items start downloading here only when downloads are
                                    // enabled, and live streams or non-cacheable items stay
                                    // queued.
                                    if (audioItem.isCacheable()
                                            && (!audioItem.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((playState == CacheItem.CacheState.PLAYING)
                                        || (playState == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item, or belongs to a list the service is
                                    // not playing, is set to STOPPED so stale indicators clear.
                                    if ((!isThisList) || (!isCurrentItem))
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The service's current item gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; any other
                            // state leaves the row as it is through the continue.
                            if (isThisList && isCurrentItem)
                            {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    newState = (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // not playing
                                    continue;
                                }

                                activity.audioCacheService.setItemState(fromUri, newState);
                                listChanged = true;
                            }
                        }
                    }
                }
                else // no playback service
                {
                    // Without a playback service only the file-presence checks run; no row can be
                    // current, so playing states are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; ((index < count) && (!isCancelled())); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    boolean cacheAvailable = (cacheEnabled && activity.isCachedFile(cacheItem.filePath));
                                    if (!cacheAvailable)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                    }
                                    else
                                    {
                                        // A cached item whose file is still there needs no change,
                                        // and skipping here keeps listChanged from being set for
                                        // it.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheAvailable = (cacheEnabled &&
                                            activity.isCachedFile(cacheItem.filePath));

                                    if (cacheAvailable)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                // Reached only after one of the writes above, since every path
                                // that wrote nothing has continued.
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes the result as Object; onPostExecute unboxes
            // it.
            return new Boolean(listChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the playlist only if the task was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean listChanged = (Boolean)result;

            if (!isCancelled() && (listChanged) && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	// Text currently shown as the track title
	private String statusText;

	/**
	 * All three receivers are registered through this manager, so only broadcasts sent within the
	 * app process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Null whenever not registered; onStart registers each one only when null and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// UI components
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	// The current playlist
	private Playlist playlist;

	/**
	 * Binds the activity to the playback service: on connect it adopts or hands over the playlist,
	 * starts any pending auto-play and refreshes the controls.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands out the service through serviceRef, so audioService can still be
			// null after this line; the steps below check it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist is reconciled, so it reflects whatever list the service
			// already holds.
			refreshPlaybackControls();

			// The service may already be paused on this list from an earlier session; the blinking
			// time shows that on reconnect.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (timeBlinker != null)
				{
					timeBlinker.start();
				}
			}

			// With no local playlist yet, for instance while the manager is still loading, the
			// service's list is left alone and auto-play waits for refreshPlaylistAdapter.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks takes this activity's playlist.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.activePlayerType = 0;

					audioService.setCastingEnabled(false);
				}
				else
				if (playlist.isSameAs(servicePlaylist))
				{
					// When the service already plays the same list, the activity adopts the
					// service's instance and points the adapter at it, so both share one object
					// and the current index and player state stay in step.
					playlist = servicePlaylist;
					audioService.activePlayerType = 0;

					audioService.setCastingEnabled(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the launching intent wins over startPlaybackPending; both are
				// cleared so the request plays once, even if the service reconnects later.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					// Plays the first row of the list.
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			// Indicators are read from the saved preferences, not from the service.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheRequest cacheRequest;

	/**
	 * On connect, the cache service selects its shared data file and then merges in this screen's
	 * own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFromCache("Audio533109_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The cache reference is kept, but the pending request is dropped with the connection.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Code to hide and show the time display
	private boolean timeVisible;

	/**
	 * Each time the Blinker runs this, the current-time text flips between visible and invisible,
	 * giving the blink shown while paused; the Paused state and reconnects start it,
	 * startTimeBlink stops it.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run() {
			if (currentTimeView != null)
			{
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Created during construction on the main thread, so everything posted through it, such as
	 * showTrackInfo's dialog work, runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Playback progress controls and monitors
	private SeekBar seekBar;
	/**
	 * Copies the service position onto the seek bar and time text, then posts itself again every
	 * CHECK_PROGRESS_INTERVAL only while the service reports playing, so the loop ends by itself
	 * on pause or stop and refreshPlaybackControls restarts it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentMs = audioService.getCurrentPosition();

					// -1 from getCurrentPosition means no position is known, shown as 0:00.
					if (currentMs != -1)
					{
						seekBar.setProgress(currentMs);
						setCurrentTimeText(TimeFormatter.format(currentMs));

					}
					else
					{
						seekBar.setProgress(currentMs);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, CHECK_PROGRESS_INTERVAL);
					}
				}
			}
		}
	};
	/**
	 * Display rotation recorded in onCreate; -1 means no display was available.
	 */
	private int lastRotation = -1;

	// Playback control UI components
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * A named file rather than getPreferences, so the shuffle and repeat modes stored here are not
	 * tied to this activity's class name, unlike the list position keys.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", Context.MODE_PRIVATE);
	}

	//
	// UI component setter methods
	//

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view cannot be found, so the text can still be saved
		// and restored and compared with the no-track string.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looked up lazily because onStop and playTrackAt clear some cached views and the controls
	 * come from an inflated ViewStub.
	 */
	private void setCurrentTimeText(String formatted)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(formatted);
		}
	}

	private void setTotalTimeText(String formatted)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(formatted);
		}
	}

	/**
	 * Puts the seek bar and current time back to zero, used when playback stops.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Swaps the refresh menu item for a progress view; before onCreateOptionsMenu has run there is
	 * no item, so the request is remembered in startProgressPending and replayed there.
	 */
	void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			startProgressPending = false;
		}
		else {
			// Start the spinner once the menu item exists
			startProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag even when there is no menu item, so a spinner requested earlier does
	 * not appear later.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressPending = false;
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, restores the
	 * saved scroll position and then carries out a pending auto-play.
	 */
	void refreshPlaylistAdapter()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, this.playlist, R.layout.audio_list_row_audio533109);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// Same getPreferences file that savePlaybackPosition writes; 0 is used when no position
		// was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int scrolledPosition = prefs.getInt(PREF_LIST_INDEX, 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(scrolledPosition);
			}
		}

		// Nothing is played until both the playlist and the service exist; the service connection
		// retries then.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isOurList = playlist.isSameAs(audioService.getPlaylist());

				// Auto-play does not interrupt other playback: it starts only when the service is
				// stopped, or paused on a different list. Example: service playing another list,
				// autoPlayTrack = 3 → nothing plays, but the request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused()
						&& (!isOurList)))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				boolean isOurList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused()
						&& (!isOurList)))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With no pending request there is nothing to clear.
				return;
			}

			// Cleared whether or not playback started, so the request is not retried later.
			startPlaybackPending = false;
		}
	}

	/**
	 * Saves the first fully visible row, the playlist's player state and its current index;
	 * returns without saving anything when there is no layout manager.
	 */
	private void savePlaybackPosition()
	{
		if (this.layoutManager != null)
		{
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION comes back when no row is fully visible, for example with an empty list;
			// 0 is stored instead.
			if (firstItem == RecyclerView.NO_POSITION)
			{
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstItem);

					if (this.playlist != null) {
						// Stored as the enum name, so reading it back needs the same enum constant
						// names.
						editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the shared "listening to" text for one track: title with any album, artist and year
	 * in parentheses, followed by the URI for remote tracks, or just the URI when there is no
	 * title; a null item or one with neither gives an empty argument.
	 */
	private String describeTrack(AudioItem item)
	{
		String describedText = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				// Album, artist and year are taken from the subtitle, episodeIndex and
				// episodeCount fields respectively.
				String album = item.subtitle;
				String artist = item.episodeIndex;
				String year = item.episodeCount;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// Only non-empty parts are joined with ", ". Example: title "Song", album "A", no
				// artist, year "1999" gives "Song (A, 1999)"; with artist "B" only, "Song (B)".
				if (hasAlbum || hasArtist || hasYear)
				{
					String fullTitle = title + " (";

					if (hasAlbum)
					{
						fullTitle += album;

						if (hasArtist)
						{
							fullTitle += ", " + artist;
						}

						if (hasYear)
						{
							fullTitle += ", " + year;
						}
					}
					else if (hasArtist)
					{
						fullTitle += artist;

						if (hasYear)
						{
							fullTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						fullTitle += year;
					}

					fullTitle += ")";
					title = fullTitle;
				}

				// Remote tracks get their URI appended after a space, as in "Song (A, 1999)
				// http-uri".
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				describedText = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				// No title: fall back to the track's URI
				describedText = item.uri;
			}
		}

		// The result is always wrapped in the listening_to string, even when the track text is
		// empty.
		return getString(R.string.listening_to, describedText);
	}

	/**
	 * From API 23 (M) writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier versions need no grant, so true is returned.
	 */
	private boolean canWriteSystemSettings()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return (true);
        }
	}

	private boolean isTelephonyAvailable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only a phone type of NONE hides the
		// ringtone option and blocks setting a ringtone.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * True when the service holds this list, whether or not audio is actually playing; most UI
	 * updates from the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playingThisList = ((audioService != null)
				&& (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())));

		return playingThisList;
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is set and this
	 * list is the service's.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only when playback is both requested and on this list;
		// otherwise play shows.
		boolean playingThis = ((playing) && (isPlayingThisPlaylist()));

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Stops the blinking and leaves the current time visible
	void startTimeBlink()
	{
		// Called on Preparing, Playing and Stopped so the time text is left visible after any
		// earlier blinking.
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the whole control strip from the service: seek bar range and position, time texts,
	 * title and play/pause buttons when the service holds this list, or a disabled, zeroed strip
	 * with the no-track title when it does not.
	 */
	private void refreshPlaybackControls()
	{
		// Looked up afresh on every call because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			boolean playingThisList = isPlayingThisPlaylist();

			if ((audioService != null) && playingThisList)
			{
				seekBar.setEnabled(true);

				// Before the service is prepared duration and position are not available, so the
				// bar just sits at 0.
				if (audioService.isPrepared())
				{
					// The bar's maximum is the duration in milliseconds, so a progress value is
					// directly a position to seek to.
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when none is shown
					// yet or the no-track text is showing, so an error message or restored status
					// is not overwritten.
					if ((trackTitleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track))))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					String curFormatted;
					int currentMs = audioService.getCurrentPosition();

					// -1 means no known position and is shown as 0:00, as is an unknown duration
					// below.
					if (currentMs != -1)
					{
						seekBar.setProgress(currentMs);
						curFormatted = TimeFormatter.format(currentMs);
					}
					else
					{
						seekBar.setProgress(0);
						curFormatted = "0:00";
					}

					setCurrentTimeText(curFormatted);

					String totalFormatted;
					int totalMs = audioService.getDuration();

					if (totalMs != -1)
					{
						totalFormatted = TimeFormatter.format(totalMs);
					}
					else
					{
						totalFormatted = "0:00";
					}

					setTotalTimeText(totalFormatted);

					// Starts the once-a-second progress loop; progressRunnable keeps it going
					// while playback lasts.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, CHECK_PROGRESS_INTERVAL);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Attached on every refresh; only changes made by the user are handled, and a seek
				// is sent only while the service holds this list, though the time text follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				boolean currentlyPlaying = audioService.isPlaying();
				updatePlayPauseButtons(currentlyPlaying);
			}
			else
			{
				// Without the service holding this list the bar is disabled so dragging cannot
				// seek another list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				startTimeBlink();

				// Assumes playlistView was set in onCreate; redrawing the rows clears any playing
				// markers.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local list and the service's list, refreshes the indicator,
	 * saves the mode under PLAYLIST_MODE and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// Switching to SHUFFLE reorders the list right away; switching to SEQUENTIAL only
			// changes the mode field here.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when its order differs from the local one, so a
			// service list that shares our instance, and was just shuffled above, is not shuffled
			// a second time.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) ||
				(!servicePlaylist.isSameOrder(playlist))))
			{
				servicePlaylist.shuffle();
			}
		}

		// The indicator is updated from the mode argument, not from preferences.
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Saved by enum name; getShuffleMode parses it back with valueOf.
				String modeString = mode.name();
				editor.putString("PLAYLIST_MODE", modeString);
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffle on gets the active control colour; sequential, or any other value, gets the plain
	 * shuffle icon in the inactive indicator colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null)
		{
			// Only the sequential branch sets the drawable, so the shuffle icon shown is the one
			// already in place.
			switch (mode)
			{
				case SHUFFLE:
				{
					indicatorShuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
				{
					indicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local list, updates the indicator, saves the
	 * mode under REPEAT_MODE and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String modeString = mode.name();
				editor.putString("REPEAT_MODE", modeString);
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, the other modes the plain repeat icon; OFF is drawn in
	 * the inactive colour and the others in the control colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
				{
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default:
				{
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Both indicators are drawn from the modes saved in preferences.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored; the fallbacks
	 * to the local list, the service and SEQUENTIAL apply only when getPlayerPreferences returns
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
			// constant, so only names written by setShuffleMode or the default belong under this
			// key.
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	/**
	 * Same pattern as getShuffleMode for repeat, defaulting to OFF; valueOf throws for an unknown
	 * stored name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return (mode);
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sound request waiting for a permission: the menu type (1 ringtone, 2 notification, 3 alarm)
	 * and the row; -1 in either means nothing is pending. They carry the request across the
	 * permission dialog and the settings screen.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Sets a track as a system sound once storage write permission is granted: when missing,
	 * permission is asked for, with an explanation dialog first if Android asks for one, and the
	 * result arrives in onRequestPermissionsResult; when present, the sound is set at once.
	 */
	private void requestSoundPermission(final int type, final int trackNum)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackNum;

		// WRITE_EXTERNAL_STORAGE is needed because setItemAsSound works with external storage.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is the menu type, 1 to 3, which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Audio533109.this, new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE, },
												pendingPermissionType);
										break;
									}
									default:
									{
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			}
			else
			{
				// No explanation needed: ask directly, again with the type as request code.
				ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE, },
						type);
			}
		}
		else
		{
			// Maps the menu type to the RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other value sets nothing.
			switch (type)
			{
				case 1:
				{
					setItemAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setItemAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setItemAsSound(trackNum, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// The request is finished, so nothing stays pending.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the user to allow writing system settings: OK opens this app's page in the system's
	 * write-settings screen and onActivityResult continues; other buttons or cancel drop the
	 * pending request.
	 */
	private void requestSettingsPermission(final int type, final int trackNum)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackNum;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
									// grant page for this app only.
									Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									settingsIntent.setData(Uri.parse("package:com.norterio.anittaatencion"));

									startActivityForResult(settingsIntent, SETTINGS_ACTIVITY_NUMBER);
									break;
								}
								default:
								{
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Takes a RingtoneManager type, whose constants are TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
	 * TYPE_ALARM 4, not the menu's 1 to 3, and returns its display name for error messages; any
	 * other value throws IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int stringId = 0;
		switch (type)
		{
			case 1:
			{
				stringId = R.string.ringtone;
				break;
			}
			case 2:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (getString(stringId));
	}

	/**
	 * Checks every precondition and hands the work to SetRingtoneService: mounted external
	 * storage, a playlist, a valid row, a track that is not a live stream, and for ringtones a
	 * phone; each failed check shows its own toast instead.
	 */
	private void setItemAsSound(int trackNum, int ringtoneType)
	{
		String diskState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or removed storage blocks the request.
		boolean diskAvailable = Environment.MEDIA_MOUNTED.equals(diskState);

		if (diskAvailable)
		{
			AudioItem item = null;

			if ((this.playlist != null))
			{
				if (this.playlist.isValidIndex(trackNum))
				{
					item = this.playlist.getItem(trackNum);
				}

				if (item != null)
				{
					// Live streams have no fixed length to store as a sound file, so they are
					// refused.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isTelephonyAvailable() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Devices without a phone, such as Wi-Fi-only tablets, cannot use a
						// ringtone, but may still set notification and alarm sounds.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
                    {

						// The service gets the item itself, the playlist's asset folder so asset
						// tracks can be found, and the RingtoneManager type; results come back as
						// broadcasts to SetRingtoneReceiver.
						Intent setSoundIntent = new Intent(this, SetRingtoneService.class);

						setSoundIntent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
						setSoundIntent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);

						setSoundIntent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setSoundIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by the metadata loaders when a lookup ends, possibly off the UI thread, so it clears
	 * the loader state at once and posts the dialog work to the main-thread handler: close the
	 * progress dialog, fill the trackInfo fields and open the metadata dialog.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
	{
        // Cleared before posting, so a later cancel or onDestroy does not act on a finished
        // loader.
        this.trackInfoLoader = null;
        this.pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_METADATA);

                    String description;
                    // Compared by reference with TrackMetadata.empty(), so the no-data branch runs
                    // for null or for that exact object.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        String title;

                        // A non-empty song title is shown below the track title after a blank
                        // line, e.g. "Station", blank line, "Current song".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            title = track.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            title = track.title;
                        }

                        trackInfoTitle = title;

                        // One line per field: online or offline by status, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        description = getString((metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        description = "";
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = description;

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every fetched track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_ID);

                    isNewHtml(track.uri);
                }
            });
        }
	}

	// Copies the service's playback position into the newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded list to the service, first moving its current index to the
		// service's current track so playback position is not lost; a service holding an unrelated
		// list is left alone.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();

				// When the service list already matches ours nothing is copied; only the player
				// state is carried over below.
				if (!servicePlaylist.matches(this.playlist))
				{
					// A different list in the service means this load must not take over playback,
					// so the method returns without touching the service.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is used only when it points at the item the
					// service is playing; otherwise the track is searched for in the new list.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Searched by item first and then by URI, so a track whose other
							// fields changed in the reload is still found.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Keeps the new list's player state equal to the service's actual state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached also when the service had no playlist, which then simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.activePlayerType = 0;
		}
	}

	/**
	 * Plays one row: sets it current, gives the list to the service and sends a play intent with
	 * the index; if the service is not bound yet it is bound here and onServiceConnected refreshes
	 * the controls.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The local index is set even when nothing can be played below.
			playlist.setCurrentIndex(position);
		}

		// The track is taken from the adapter, so the adapter must already exist; a position it
		// cannot resolve plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem selected = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

		if ((selected != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.activePlayerType = 0;
			audioService.setCastingEnabled(false);

			// The play action name comes from the service, and the intent targets the service's
			// own class.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Forces setTrackTitle to look up the title view again before writing the new title.
			trackTitleView = null;

			// startService alone does not give a binder; binding here lets later state updates
			// reach the activity, and serviceStarting stops onStart from binding a second time.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackControls();
		}
	}

	/**
	 * Managed dialogs: this builds each dialog once per id, onPrepareDialog fills it on every
	 * showDialog, and removeDialog discards it so the next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case METADATA_DIALOG_ID:
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
				// and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				return (dialog);
			}
			case DIALOG_GETTING_METADATA:
			{
				// Indeterminate because the loaders report no progress; it stays until
				// showTrackInfo or a cancel removes it.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Back-press cancels the running loader and forgets the pending track so no dialog
				// follows.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});

				return (dialog);
			}
		}

		return(super.onCreateDialog(id));
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int viewPosition)
    {
        if (viewPosition < 0)
        {
            return;
        }

        playTrackAt(viewPosition);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * The row position goes into each item's id and the action into its group id; nothing is added
	 * for an invalid row.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int viewPosition)
	{
		if ((playlist != null) && (playlist.isValidIndex(viewPosition)))
		{
			AudioItem audioItem = playlist.getItem(viewPosition);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(DIALOG_TRACK_INFO, viewPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in setItemAsSound.
			if (showRingtoneOption && isTelephonyAvailable())
			{
				menu.add(DIALOG_RINGTONE, viewPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(DIALOG_NOTIFICATION_SOUND, viewPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(DIALOG_ALARM_SOUND, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(DIALOG_SHARE, viewPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio533109_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String analyticsEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Handles the control strip: play, pause and stop go to the service as start intents; previous
	 * and next go to the service only when it holds this list; the shuffle and repeat indicators
	 * cycle their modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					// Play first hands this list to the service so the index below refers to it.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.activePlayerType = 0;

					Intent playIntent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());

					// With no playlist, index 0 is sent.
					int trackIndex = 0;
					if (this.playlist != null)
					{
						trackIndex = this.playlist.getCurrentIndex();
					}

					playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays another list, previous and next only move the local
				// selection and redraw the rows without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.moveToPrevious();

						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null,
							this, this.audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now on.
				Playlist.ShuffleMode shuffle = getShuffleMode();

				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				Playlist.RepeatMode repeat = getRepeatMode();

				switch (repeat)
				{
					case OFF:
					{
						repeat = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeat, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						repeat = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeat, getString(R.string.repeating_all_songs));
						return;
					}
					case ALL_TRACKS:
					{
						repeat = Playlist.RepeatMode.OFF;
						setRepeatMode(repeat, getString(R.string.repeat_is_off));
						return;
					}
				}
			}
		}
	}

	/**
	 * Performs the context menu action on the row whose position is stored as the item id; every
	 * handled group returns true even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids hold row positions; NO_POSITION means no row, so the item is left to the
		// superclass.
		int position = item.getItemId();

		if (position == RecyclerView.NO_POSITION)
		{
			return(super.onContextItemSelected(item));
		}

		switch (item.getGroupId())
		{
			case DIALOG_TRACK_INFO:
			{
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(position);
					if (item2 != null)
					{
						// showDialog makes onPrepareDialog start the loader that fits this track.
						item2.type.isLiveStream();
						this.pendingTrack = item2;
						showDialog(DIALOG_GETTING_METADATA);
					}
				}
				return(true);
			}
			case DIALOG_RINGTONE:
			{
				// When settings cannot be written yet, the settings grant is asked for first and
				// the storage permission follows from onActivityResult.
				if (showRingtoneOption)
				{
					if (canWriteSystemSettings())
					{
						requestSoundPermission(1, position);
					}
					else
					{
						requestSettingsPermission(1, position);
					}
				}
				return(true);
			}
			case DIALOG_NOTIFICATION_SOUND:
			{
				if (showNotificationOption)
				{
					if (canWriteSystemSettings())
					{
						requestSoundPermission(2, position);
					}
					else
					{
						requestSettingsPermission(2, position);
					}
				}
				return(true);
			}
			case DIALOG_ALARM_SOUND:
			{
				if (showAlarmOption)
				{
					if (canWriteSystemSettings())
					{
						requestSoundPermission(3, position);
					}
					else
					{
						requestSettingsPermission(3, position);
					}
				}
				return(true);
			}
			case DIALOG_SHARE:
			{
				if (showShareOption)
				{
					Intent intent = null;

					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							// Builds the share text from the row's track; the app-label fallback
							// applies when the built text is empty.
							String text = describeTrack(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
										ResourceUtils.getLabel(this, this.appLabelRes));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return(true);
			}
			// Queues a download that starts playback of this row when done: a play intent with the
			// list's id, manager prefix, title and a pending intent to reload the playlist is
			// wrapped in a PendingIntent for the cache service.
			case DIALOG_CACHE_QUEUE:
			{
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(position);
					// Live streams and non-cacheable items cannot be downloaded, so the action
					// does nothing for them.
					if ((item2 != null) && (item2.isCacheable())
							&& (!item2.type.isLiveStream()))
					{
						// Separate request codes from RequestCodes.next keep the play and reload
						// PendingIntents distinct, because PendingIntents that differ only in
						// extras would otherwise be treated as the same one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = item2.title;

						Intent playIntent
								= new Intent("com.norterio.anittaatencion.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}

						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX",
								Audio533109_PlaylistManager.getActionPrefix());

						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
						}

						// Lets the service reload this screen's playlist from its JSON file when
						// playback starts without this activity.
						Intent loadIntent = Audio533109_PlaylistManager.createLoadIntent(this, "Audio533109_playlist.json");
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent
								= PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null)
						{
							// A connected cache service takes the request directly; otherwise a
							// DOWNLOAD intent with autoplay and the same PendingIntent starts the
							// service.
							if (this.audioCacheService != null) {
								this.audioCacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(downloadIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							return(true);
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return(true);
					}
				}
				return(true);
			}
			// Plain download without autoplay, under the same cacheable and non-live conditions.
			case DIALOG_CACHE_DOWNLOAD:
			{
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(position);
					if ((item2 != null) && (item2.isCacheable())
							&& (!item2.type.isLiveStream())) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(item2.uri);
						} else {
							Intent intent
									= new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", item2.uri);
							intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				return(true);
			}
			// Cancelling needs a connected cache service; without it nothing happens.
			case DIALOG_CACHE_CANCEL:
			{
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					AudioItem item2 = this.playlist.getItem(position);
					if (item2 != null)
					{
						this.audioCacheService.cancelDownload(item2.uri);
					}
				}
				return(true);
			}
			// Stream and play both play the row the same way as a tap.
			case DIALOG_CACHE_STREAM:
			case DIALOG_CACHE_PLAY:
			{
				playTrackAt(position);

				analyticsEventName();
				getActivityTitleForAnalytics();

				return true;
			}
			case DIALOG_CACHE_PAUSE:
			{
				// Pause and stop act only when the row is the service's current item on this list,
				// so another list's playback is never affected.
				if ((this.audioService != null) && (this.playlist != null)
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
				{
					this.audioService.activePlayerType = 0;
					this.audioService.setCastingEnabled(false);

					Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());

					startService(pauseIntent);
				}
				return(true);
			}
			case DIALOG_CACHE_STOP:
			{
				if ((this.audioService != null) && (this.playlist != null)
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
				{
					this.audioService.activePlayerType = 0;
					this.audioService.setCastingEnabled(false);

					Intent stopIntent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());

					startService(stopIntent);
				}
				return(true);
			}
			// Sets the saved progress of the row to 0; for the track now playing the player also
			// seeks to the start.
			case DIALOG_CACHE_RESET:
			{
				if ((this.audioService != null) && (this.playlist != null))
				{
					boolean changed = false;

					// Only the current row of the list in the service gets seekTo; other rows only
					// have their stored progress reset.
					if (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.activePlayerType = 0;
						this.audioService.setCastingEnabled(false);

						this.audioService.seekTo(0);

						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						changed = true;
					}

					// The rows are redrawn only when a reset actually happened.
					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				return(true);
			}
			// Deletes the row's cached file through the connected service, or through a DELETE
			// intent that starts the service.
			case DIALOG_CACHE_REMOVE:
			{
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(position);
					if (item2 != null)
					{
						String fromUri = item2.uri;

						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteFile(fromUri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", fromUri);
							startService(deleteIntent);
						}
					}
				}
				return(true);
			}
		}

		return(super.onContextItemSelected(item));
	}

	/**
	 * Saves the current list to this screen's JSON file through the playlist manager service.
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent
				= new Intent("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.SAVE",
				null, this, Audio533109_PlaylistManager.class);

		saveIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533109_playlist.json");

		// The intent carries only the file name, so the playlist is published through the
		// manager's static setter before the service starts.
		Audio533109_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(saveIntent);
	}


	/**
	 * Starts expanding the track resources into a full playlist in the playlist manager service
	 * and shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
	 * it.
	 */
	private void openPlaylistManager()
	{
		Intent expandIntent
				= new Intent("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio533109_PlaylistManager.class);

		// The expander only sets up an empty base list with the path, modes and id; the tracks
		// come from the resource arrays passed in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		String basePlaylistId = "Audio533109/playlist_974013_245788_533109";

		expander.path = basePlaylistId;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The class name is the playlist id, the same as in onCreate, so lists built either way
		// identify the same playlist.
		expander.playlistId = getClass().getName();

		Playlist expandable = expander.build();

		Audio533109_PlaylistManager.setCurrentPlaylist(expandable);

		expandIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio533109_track_files);

		expandIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio533109_track_titles);

		expandIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio533109_track_descriptions);

		expandIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio533109_track_types);

		expandIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME",
				"Audio533109_playlist.json");

		// Asks the manager to write the expanded list to the JSON file as well.
		expandIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpinner();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected boolean isParentReachable()
	{
		return(themeChecker.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentNamesArray = getResources().getStringArray(R.array.activity_000_classes);

		return (parentNamesArray);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	/**
	 * Row index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset to
	 * -1 once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Sets up the controls and list, restores saved dialog and title state, then gets a playlist:
	 * loaded or expanded through the playlist manager for expandable lists, built from resource
	 * arrays otherwise, or, when a load is already running, left for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the broadcast receivers.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533109_activity_title);

		// The music controls are inflated from a stub before any of their buttons are looked up
		// below.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated layout, which onToolbarSwatchReady
			// later finds by R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);

			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
		if (buttonPrev != null)
		{
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
		if (buttonNext != null)
		{
			buttonNext.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// The layout must contain this view; the next line and several later methods use
		// playlistView without checking.
		this.playlistView = (RecyclerView)findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		// -1 marks the label resource as unresolved.
		if (this.appLabelRes == -1)
		{
			this.appLabelRes = ResourceUtils.getDefaultValue(this);
		}

		boolean gettingTrackInfo;

		// gettingTrackInfo starts as the saved showing flag and also becomes true when a pending
		// track was saved; either makes the load below ask for a fresh playlist.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

			// A saved pending track means a fetch was running; showing the progress dialog again
			// restarts it.
			this.pendingTrack = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (this.pendingTrack != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// Restores the last title so the strip does not flash the no-track text before the
			// service connects.
			this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_PENDING);
			this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			gettingTrackInfo = false;
		}

		// The launching intent may name a track to start playing.
		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the extra is absent.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared here so only the launch extra can start playback automatically.
		this.startPlaybackPending = false;

		// A load already in progress, as after a rotation, is not started twice; its broadcast
		// delivers the playlist.
		if (!Audio533109_PlaylistManager.isLoading(this))
		{
			// Decided from the track type and file resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio533109_track_types, R.array.Audio533109_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// Reload right away while restoring track info, otherwise accept a day-old playlist
				long maxPlaylistAge = ((!this.showingTrackInfo) && (!gettingTrackInfo)) ? 86400000L : 0L;

				// The age limit above is 86400000 ms = 24 × 60 × 60 × 1000, one day; with 0 no age
				// is accepted.
				Intent loadIntent
						= new Intent("com.norterio.anittaatencion.Audio533109.PlaylistManager.action.LOAD",
						null, this, Audio533109_PlaylistManager.class);

				loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533109_playlist.json");

				loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxPlaylistAge);

				// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
				// PlaylistManagerReceiver.
				startService(loadIntent);
			}
			else
			{
				// A fixed list is built directly from the four resource arrays with the saved
				// modes, so no service round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String basePlaylistId = "Audio533109/playlist_974013_245788_533109";
				expander.path = basePlaylistId;

				expander = expander.loadFromResources(this, R.array.Audio533109_track_files,
						R.array.Audio533109_track_titles, R.array.Audio533109_track_descriptions, R.array.Audio533109_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				this.playlist = expander.build();

				// Called after the playlist exists so the adapter and any auto-play use it.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed; after recreation they were already restored
			// from the Bundle.
			if (savedInstanceState == null)
			{
				this.playlistExpandable
						= Playlist.isExpandable(this, R.array.Audio533109_track_types, R.array.Audio533109_track_files);

				this.needRefreshAction = this.playlistExpandable;
			}

			// An expansion already running gets its spinner back.
			if (Audio533109_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.update();

		// The current rotation is recorded for later comparison.
		Display display
				= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.update();
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Fills the managed dialogs each time they are shown: the metadata dialog gets its title and
	 * only the rows that have text, while the progress dialog starts the lookup fitting the
	 * pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View infoHeading;
		TextView titleText;
		TextView infoText;

		switch (id)
		{
			case METADATA_DIALOG_ID:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if ((this.showingTrackInfo) && (this.trackInfoView != null))
				{
					titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// A null or empty title shows the track_has_no_title text.
						String itemTitle = this.trackInfoTitle;

						if (itemTitle == null)
						itemTitle = "";
						if (itemTitle.length() > 0) {
							titleText.setText(itemTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each info row has a heading, a divider line and a text; all three are shown
					// only when the field has text and hidden with GONE otherwise. Album, year,
					// Shoutcast and description below follow the same pattern.
					infoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View infoLine = this.trackInfoView.findViewById(R.id.artist_line);
					infoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null)
						{
							infoText.setText(this.trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = this.trackInfoView.findViewById(R.id.album_heading);
					infoLine = this.trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);

					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null)
						{
							infoText.setText(this.trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = this.trackInfoView.findViewById(R.id.year_heading);
					infoLine = this.trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView)this.trackInfoView.findViewById(R.id.year_text);

					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null)
						{
							infoText.setText(this.trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					infoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null)
						{
							infoText.setText(this.trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}

					infoHeading = this.trackInfoView.findViewById(R.id.description_heading);
					infoLine = this.trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView)this.trackInfoView.findViewById(R.id.description_text);

					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
					{
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(this.trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);

							// The scroll position is restored only in the description branch,
							// after layout through post, because scrolling before the text is
							// measured would have no effect.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (infoHeading != null)
						{
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null)
						{
							infoLine.setVisibility(View.GONE);
						}
						if (infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
			// Chooses a loader for the pending track: live streams use MetadataTask unless the URI
			// failed last time, asset tracks use AssetInfoTask on the opened asset, and other
			// tracks use StreamMetadataTask; each ends in showTrackInfo.
			case DIALOG_GETTING_METADATA:
			{
				final AudioItem track = this.pendingTrack;
				if (track != null)
				{
					// Live streams can have server metadata such as listener counts.
					if (track.type.isLiveStream())
					{
						// A URI that failed last time skips the lookup and shows empty metadata
						// right away.
						if (isNewHtml(track.uri))
						{
							this.pendingTrack = track;

							MetadataTask.ResultListener listener
									= new MetadataTask.ResultListener()
							{
								@Override
								public void onResult(TrackMetadata metadata)
								{
									showTrackInfo(track, metadata);
								}

								@Override
								public void onError(String html, int errorCode)
								{
									// Remember the failing URI so the next request for it skips
									// the network; onResult then shows the empty result.
									lastBadHtml = track.uri;
								}
							};

							// Stored so the progress dialog's cancel and onDestroy can stop it.
							MetadataTask task = new MetadataTask(listener);
							trackInfoLoader = task;

							// The result arrives through onResult; the method returns so the
							// no-track fallback below is not posted.
							task.execute(new String[]{track.uri});
							return;
						}

						showTrackInfo(track, TrackMetadata.empty());
						return;
					}

					this.pendingTrack = track;

					// Shared by both file loaders below.
					OnMetadataAvailableListener listener
							= new OnMetadataAvailableListener()
					{
						// A failed lookup arrives here as TrackMetadata.empty().
						@Override
						public void onMetadataAvailable(TrackMetadata metadata)
						{
							showTrackInfo(track, metadata);
						}
					};

					// Tracks bundled with the app are read through the AssetManager.
					if (track.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoLoader = assetInfoTask;

						try
						{
							// Asset names are relative to the playlist's asset folder when one is
							// set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
							// with no folder, "a.mp3".
							String audioFileName = track.uri;
							String audioFolder = this.playlist.assetFolder;

							if ((audioFolder != null) && (!"".equals(audioFolder)))
							{
								audioFileName = audioFolder + "/" + audioFileName;
							}

							// openFd can throw IOException, handled below.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFileName)});
							return;
						}
						catch (IOException e)
						{
							// The asset could not be opened: loader state is cleared and the
							// dialog shows the track without metadata.
							e.printStackTrace();
							this.trackInfoLoader = null;
							this.pendingTrack = null;

							if (this.handler != null)
							{
								this.handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_METADATA);
										showTrackInfo(track, TrackMetadata.empty());
									}
								});
							}
							return;
						}
					}

					// Any other track has its metadata read from its URI.
					StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
					trackInfoLoader = streamMetadataTask;

					streamMetadataTask.execute(new String[]{track.uri});
					return;
				}

				// No pending track, for example after a cancel, posts the fallback runnable
				// instead of loading.
				if (this.handler != null)
				{
					this.handler.post(new Audio533109_UnableToGetTrackInfoRunnable(this));
				}
				break;
			}
		}
	}

	/**
	 * Inflates the options menu: the share item is shown as an action with an icon or removed, and
	 * the refresh item is kept for expandable lists, starting its spinner if that was requested
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// The request saved by startRefreshSpinner is carried out now that the item exists.
			if (this.startProgressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			// Clearing the field keeps the spinner methods from touching a removed item.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int itemId;
				// SEQUENTIAL checks "off"; any other mode checks "on".
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem subItem = shuffleSubMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int itemId;
				// Unknown repeat values fall back to checking "off".
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					case OFF:
					default:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem subItem = repeatSubMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Handles the options menu; actionStop marks the item as consumed so the superclass is skipped
	 * for it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean actionStop = false;
		switch (id)
		{
			// The toolbar stop goes to the service even when it plays another list.
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());

					startService(stopIntent);
				}
				actionStop = true;
				break;
			}
			// Share text comes from the service's now-playing text plus the URI of a remote
			// current item; without a prepared service, from the local current track; otherwise
			// from the app label.
			case R.id.share:
			{
				String text = "";

				// isPrepared means the service has a track ready; the no-track placeholder is
				// never shared.
				if ((audioService != null)
						&& (audioService.isPrepared()))
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0)
							&& (!title.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem
							= audioService.getCurrentItem();

					// Remote tracks get their URI appended after a space.
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Runs only when the list has a current index, since -1 means none.
					AudioItem track = playlist.getCurrentItem();
					text = describeTrack(track);
				}

				// An empty result falls back to the app's label.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ResourceUtils.getLabel(this, this.appLabelRes));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				actionStop = true;
				break;
			}
			// This entry only shows a toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				actionStop = true;
				break;
			}
			// Shuffle entries leave actionStop false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat entries do nothing, and are passed to the superclass, when there is no
			// playlist.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					actionStop = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					actionStop = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					actionStop = true;
				}
				break;
			}
			// The scroll position is saved before expanding so refreshPlaylistAdapter can restore
			// it when the new list arrives.
			case R.id.refresh:
			{
				savePlaybackPosition();
				openPlaylistManager();

				analyticsEventName();
				getActivityTitleForAnalytics();

				actionStop = true;
				break;
			}
		}
		// Consumed items return true without calling the superclass.
		return (actionStop || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the list position on every pause, the point where the activity may be killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
		// about to be recreated.
		this.retainingInstance = false;
	}

	/**
	 * Binds the playback service once, registers the three receivers when not yet registered and
	 * refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a change made while the screen was hidden takes effect.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!this.serviceBound && !this.serviceStarting)
		{
			// Marked before binding so playTrackAt does not start a second bind while this one is
			// pending.
			this.serviceStarting = true;

			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// go with the binding intent.
			Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.START",
					null, this, AudioService.class);

			playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
			bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for the service's state, now-playing text, position, track change and error
		// broadcasts.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");

			intentFilter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norterio.anittaatencion.broadcast.ERROR");

			intentFilter.addCategory("android.intent.category.DEFAULT");

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
		}

		// Listens for the results of SetRingtoneService.
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					SetRingtoneReceiver.ACTION_RINGTONE_SET);

			intentFilter.addAction(SetRingtoneReceiver.ACTION_ERROR);
			intentFilter.addCategory("android.intent.category.DEFAULT");

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		// Listens for the playlist manager's loaded, not loaded, saved, expanded and error
		// broadcasts.
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter playlistIntentFilter
				= new IntentFilter("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistIntentFilter.addAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.ERROR");

			playlistIntentFilter.addCategory("android.intent.category.DEFAULT");

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Draws the controls from whatever state is known before the service connects.
		refreshPlaybackControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds the service and unregisters all receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipping when a save is in progress avoids starting a second save of the same file.
		if ((this.playlistExpandable)
				&& (!Audio533109_PlaylistManager.isSaving(this)))
		{
			savePlaylistToFile();
		}

		// The task keeps a reference to this activity, so it is cancelled when the screen stops.
		if ((this.cacheTask != null))
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (this.serviceBound)
		{
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		// Each receiver is set to null after unregistering so onStart registers a fresh one.
		if (this.audioReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Also clears any pending spinner request.
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels a running metadata loader, stops the blinker and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoLoader != null)
		{
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}

		this.pendingTrack = null;
		if (this.timeBlinker != null)
		{
			this.timeBlinker.stop();
		}
		// From here on every path that checks audioService sees none.
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Request codes 1 to 3 are the menu types sent by requestSoundPermission; on a grant the
	 * pending row is set as that sound, otherwise nothing happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults, as when the request is interrupted, counts as denied.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for any code, granted or not.
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed the pending sound request
	 * continues with the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == SETTINGS_ACTIVITY_NUMBER)
		{
			if (canWriteSystemSettings())
			{
				// Both fields must still hold a request; a dialog cancel in between leaves -1.
				if ((pendingPermissionType != -1)
						&& (pendingPermissionTrack != -1))
				{
					requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Saves the pending fetch, the last failed URI, the dialog contents and its scroll position,
	 * the spinner and refresh flags and the status text for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a running fetch is saved; onCreate treats a saved track as a fetch to restart.
		if (this.pendingTrack != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrack);
		}

		outState.putString(STATE_LAST_BAD_HTML, this.lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);

		// The scroll position is read from the live dialog view so it is current at save time.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_PENDING, this.startProgressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ads are reloaded on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
			AdManager.reload();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * -1 means no swatch, so the background stays and only the text colour is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1)
		{
			this.toolbarSwatch = swatch;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(this.toolbarSwatch);
			}
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * Sets the control colour from the given text colour, or from the toolbar theme when -1,
	 * derives the dimmer indicator colour from it and tints all playback controls and texts.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarThemeStyle
					= ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			// Without a toolbar theme, a -1 request leaves the control colour unchanged.
			if (toolbarThemeStyle != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
				this.controlColor = textColor;
			}
		}
		else {
			this.controlColor = textColor;
		}
		// Defaults to the control colour and is replaced by the theme's inactive colour when a
		// toolbar theme exists.
		this.indicatorColor = this.controlColor;

		int toolbarThemeStyle
				= ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeStyle != 0) {
			this.indicatorColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarThemeStyle), this.controlColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.controlColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.controlColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(this.controlColor);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the local one and
	 * is synced with the service; when nothing could be loaded an expansion starts; an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver()
		{
		}


		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced, so it compares the service's
				// list with the old one: true when the service has no list or the same one.
				boolean isOurList = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(playlist))));

				// Modes are taken from preferences so values inside the loaded file do not
				// override the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result over through its static field, not through the
				// intent.
				Playlist ourCurrentList = Audio533109_PlaylistManager.getCurrentPlaylist();
				if (ourCurrentList != null)
				{
					playlist = ourCurrentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's position into the new list before the adapter shows it.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();
					// Writes the list back to file after the modes were applied.
					savePlaylistToFile();

					// The service switches to the new instance only if it held no list or this
					// one.
					if (isOurList)
					{
						audioService.setPlaylist(playlist);
						audioService.activePlayerType = 0;
					}

					// Redrawn after the service may have switched lists.
					refreshPlaybackControls();

					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
					}
				}
			}
			else if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No saved or fresh-enough list was found, so the list is expanded from the
				// resources.
				openPlaylistManager();
			}
			else if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same steps as a load, without saving, since the expand request already asked for
				// a save, and the spinner stops at the end.
				boolean isOurList = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist()
						.isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist ourCurrentList = Audio533109_PlaylistManager.getCurrentPlaylist();
				if (ourCurrentList != null)
				{
					playlist = ourCurrentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					if (isOurList)
					{
						audioService.setPlaylist(playlist);
						audioService.activePlayerType = 0;
					}
				}

				stopRefreshSpinner();
			}
			else
			{
				// Saved broadcasts need no action; for errors only ERROR_EXPANDING matters, by
				// stopping the spinner, and loading and saving errors are ignored.
				if (!"com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
					if ("com.norterio.anittaatencion.Audio533109.PlaylistManager.broadcast.ERROR".equals(action))
					{
						String preferenceString
								= intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");

						if (preferenceString != null)
						{
							// valueOf throws IllegalArgumentException when the status name is not
							// a PlaylistStatus constant.
							PlaylistStatus status = PlaylistStatus.valueOf(preferenceString);

							switch (status)
							{
								case ERROR_SAVING:
								case ERROR_LOADING:
								{
									break;
								}
								case ERROR_EXPANDING:
								{
									stopRefreshSpinner();
									break;
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Copies the service's broadcasts onto the control strip, ignoring all of them while the
	 * service holds a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another list must not change this screen's controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");

				intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);

				switch (state)
				{
					// Preparing shows the new title, the pause button and a zeroed position before
					// the track starts.
					case Preparing:
					{
						if (Audio533109.this.audioService != null)
						{
							String title = Audio533109.this.audioService.getNowPlayingText();

							Audio533109.this.setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						startTimeBlink();

						if (Audio533109.this.seekBar != null)
						{
							Audio533109.this.seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					// Playing rebuilds the whole strip, which also restarts the progress loop.
					case Playing:
					{
						refreshPlaybackControls();
						updatePlayPauseButtons(true);

						startTimeBlink();
						break;
					}
					// Paused shows the play button and starts the time blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;
					}
					// Stopped zeroes the bar, shows play and blanks the title unless the no-track
					// text is showing.
					case Stopped:
					{
						resetSeekBar();

						updatePlayPauseButtons(false);

						startTimeBlink();

						if (Audio533109.this.statusText != null)
						{
							if (!Audio533109.this.statusText.equals(
									getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}

						break;
					}
					default:
					{
						break;
					}
				}

				// The rows are redrawn after every state change so their playing markers follow.
				RecyclerView.Adapter adapter = Audio533109.this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action))
			{
				// A seek made in the service moves the bar and time text here.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				// An empty now-playing text shows the no-track string; while the service is
				// stopped, a text arriving with a title on screen is blanked instead.
				String title = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				} else if ((Audio533109.this.audioService != null)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((Audio533109.this.statusText != null)
							&& (!Audio533109.this.statusText.equals(getString(R.string.no_track))))
					{
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action))
			{
				// Service errors are shown in the title line; a null message is ignored.
				String message = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService's results; its two action constants are the ones onStart puts in
	 * this receiver's filter.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		static final String ACTION_RINGTONE_SET = "com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET";
		static final String ACTION_ERROR = "com.norterio.anittaatencion.SetRingtoneService.ERROR";

		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_RINGTONE_SET.equals(action))
			{
			}
			else ACTION_ERROR.equals(action);
		}
	}
}
