/*
 * Runs a screen that lists one playlist's audio tracks in a RecyclerView with play, pause, seek,
 * previous, next, shuffle and repeat controls. Playback goes through a bound AudioService, and
 * downloads go through AudioCacheService. The playlist is either built at once from resource
 * arrays or requested from Audio533123_PlaylistManager with LOAD or EXPAND service intents; the
 * result comes back as a local broadcast handled by PlaylistManagerReceiver. Service state reaches
 * the controls through AudioServiceReceiver broadcasts, and through progressUpdater, which polls
 * the position each second while playing. Binding and receiver registration are done in onStart
 * and undone in onStop.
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio533123 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	protected Playlist playlist;
	private CacheRequest playlistLoader;
	private String statusText;
	int appLabelRes = -1;
	/**
	 * Holds which sound type (REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND)
	 * and which track a ringtone request is for while the user is away on the write-settings
	 * screen or in the permission dialog; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Toast toast = null;
	/**
	 * Starting colors only; applyToolbarColors replaces both from the toolbar theme or the swatch
	 * title color before the controls are tinted.
	 */
	private int textColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Fills cacheService when the cache service binds; a disconnect clears the bound flag and
	 * playlistLoader but keeps the service reference.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes out of the binder's serviceRef; the calls below use it
			// without a null check.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFromCache("Audio533123_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * Links this screen's playlist with whatever the audio service already holds, then runs any
	 * pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			// audioService must be assigned before this, since refreshControls tests
			// isPlayingCurrentPlaylist against it.
			refreshControls();
			// When the user comes back to a screen whose playlist is paused in the service, the
			// current-time label starts blinking again.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (Audio533123.this.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces the local
				// instance, so the list shows the service's current index and state; a different
				// one is left as it is. An empty or missing service playlist is given this
				// screen's playlist instead.
				if (playlist != null && playlist.size() != 0) {
					if (Audio533123.this.playlist.isSameAs(playlist)) {
						Audio533123.this.playlist = playlist;
						audioService.activePlayerType = 0;
						audioService.setCastingEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(Audio533123.this.playlist);
					audioService.activePlayerType = 0;
					audioService.setCastingEnabled(false);
				}
				// The track index from the AutoPlayTrack intent extra wins over autoPlayFirst;
				// both are cleared after use so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// Runs even without a playlist, because the mode indicators read their modes from
			// preferences.
			updateModeIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps pointing at the old instance and
			// bindRequested is left as it is.
			audioBound = false;
		}
	};
	/**
	 * Context menu switches, each checked both when the menu is built and when its entry is
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Track info dialog contents, filled by showTrackInfo, read in onPrepareDialog and saved in
	 * onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * IDs for the legacy showDialog / onCreateDialog / onPrepareDialog path: one for the info
	 * dialog, one for the progress dialog shown while info loads.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads the
	 * scroll offset from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; it is saved in the instance state, so after recreation
	 * onCreate counts it as track info being restored.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTaskRef;
	/**
	 * isNewHtml compares a live stream uri with this value; a matching uri skips the network fetch
	 * and shows the item with empty metadata.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainedForConfigChange;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTaskRef;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent; -1 means no auto-play.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * show the progress view later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Shuffle and repeat modes live in this named file, while scroll position, player state and
	 * current track go to the activity's own getPreferences store.
	 */
	private static final String PREFERENCES_FILE = "com.norterio.anittaatencion.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String CURRENT_TRACK_PREFKEY = "currentTrack";
	private static final String PLAYER_STATE_PREFKEY = "playerState";
	private static final String SCROLL_POSITION_KEY = "listIndex";

	/**
	 * Context menu group IDs. Each entry's item id is the playlist position, so
	 * onContextItemSelected gets the action from getGroupId and the track from getItemId.
	 */
	public static final int GROUP_SET_RINGTONE = 1;
	public static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	public static final int GROUP_SET_ALARM_SOUND = 3;
	public static final int GROUP_SHARE = 4;
	public static final int GROUP_DETAILS_ITEM = 6;
	/**
	 * Codes 1 to 3 are both runtime permission request codes and pendingRequestCode values mapped
	 * to sound types; 50 marks the return from the system write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView blinkView;
	private boolean blinkVisible = false;
	// Toggles the current time label while playback is paused
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkVisible is read before it flips, so starting from false the first tick hides
			// the label and the second shows it. resetBlink does not reset the flag, so a new
			// blink run goes on from the last phase.
			if (blinkView != null) {
				if (blinkVisible) {
					blinkView.setVisibility(View.VISIBLE);
				}
				else {
					blinkView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private SeekBar seekBar;
	private final Handler uiHandler = new Handler();
	/**
	 * Called first by refreshControls, then it reschedules itself every 1000 ms only while the
	 * service reports isPlaying, so a pause or stop ends the loop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Background pass that brings each playlist item's cache state in line with the files on
	 * storage and with what the service is playing. It returns true when any state changed, so
	 * onPostExecute redraws the list. All data is reached through the activity field, which the
	 * task does not set itself.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio533123 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean cacheChanged = false;
			// With no playlist or no bound cache service, nothing is checked and the result is
			// false.
			if (playlist != null && activity.cacheService != null) {
				boolean availableOnStorage = CacheSettings.isCachingEnabled();
				boolean downloadAutomatically = CacheSettings.isDownloadEnabled();
				String url;
				CacheItem cacheItem;
				CacheItem.CacheState cacheState;
				// With the audio service present, the loop also marks the active item's playback
				// state; without it, only the file checks in the else branch run.
				if (activity.audioService != null) {
					// inCurrentPlaylist means the service is playing this playlist. Otherwise the
					// current item is AudioItem.empty(), so no item counts as the active one.
					boolean inCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							boolean matchesActive = item.isSameAs(currentItem);
							// For downloaded items, a cached item whose file is gone, or where
							// caching is off, is marked not downloaded. An item in state
							// DOWNLOADED but not flagged as cached is marked downloaded if its
							// file exists, or reset to NONE if not.
							if (activity.cacheService.isDownloaded(url)) {
								cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(availableOnStorage && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.cacheService.setDownloaded(url, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (availableOnStorage && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								cacheState = cacheItem.state;
								// With automatic download on, queued items start downloading,
								// except live streams and items that are not cacheable. Items
								// still marked PLAYING or STREAMING that are no longer the active
								// track are set to STOPPED.
								if (downloadAutomatically && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!inCurrentPlaylist || !matchesActive)) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// This runs whether or not the item is downloaded: the active track
							// gets STREAMING or PLAYING from isStreaming, or PAUSED; when the
							// service is neither playing nor paused, nothing is written.
							if (inCurrentPlaylist && matchesActive) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// The continue statements skip items that need no change, e.g. a cached item
					// whose file exists, or an item neither cached nor DOWNLOADED, so cacheChanged
					// stays false for them.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (activity.cacheService.isDownloaded(url)) {
								cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (availableOnStorage && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (availableOnStorage && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(cacheChanged);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!this.isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from title, subtitle, episodeIndex and episodeCount,
	 * leaving out empty parts. With subtitle empty, episodeIndex "Band" and episodeCount "2001",
	 * title "Song" gives "Song (Band, 2001)". Remote items get a space and their uri added.
	 * Without a title the uri is used. The text is always wrapped in the listening_to format, even
	 * when it is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.subtitle;
				String artist = item.episodeIndex;
				String year = item.episodeCount;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", ";
							details += artist;
						}
						if (hasYear) {
							details += ", ";
							details += year;
						}
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", ";
							details += year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream,
	 * and (for ringtones) that the device has telephony. It then passes the item, the asset folder
	 * and the type to SetRingtoneService; each failed check shows a long toast instead.
	 */
	private void setAsRingtoneOrSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					// Only ringtones depend on telephony; notification and alarm sounds go ahead
					// on devices without a phone.
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER",
							playlist.assetFolder);
					intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				}
				else {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
    /**
     * Also records statusText, which other methods compare with the no_track string and which is
     * saved in the instance state. The view is looked up lazily, and playTrackAt and onStop drop
     * it so it is found again.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
    private void setTotalTime(String time) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
    }
    /**
     * The current-time label is also the view that blinks, so text updates and blinking share
     * blinkView.
     */
    private void setCurrentTime(String time) {
    	if (blinkView == null) {
    		blinkView = (TextView)findViewById(R.id.time_current);
    	}
    	if (blinkView != null) {
    		blinkView.setText(time);
    	}
    }
    private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
    }
    /**
     * Stops blinking and forces the label visible so it cannot stay hidden after a pause ends;
     * nothing happens before blinkView has been looked up.
     */
    void resetBlink() {
		if (blinkHandler != null && blinkView != null) {
			blinkHandler.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
    }
	/**
	 * Both modes come from preferences, falling back to the playlist or service only when there
	 * are no preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	/**
	 * False when the cache service is not bound or the name is empty; otherwise the name is
	 * resolved through cacheService.getFilePath and checked on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	// Brings the service playlist in line with the given one, keeping the current track if possible
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// If the service playlist matches the field, no index is remapped. If it is a
				// different playlist altogether, the method returns without touching the service.
				// Otherwise the current track is carried over into the new instance.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// If the service playlist's own current index still holds the service's
					// current item, that index is used as it is; for example 3 stays 3. If not,
					// the item is looked up in the new playlist, first as an item and then by uri.
					// A result of -1 leaves the new playlist's index unchanged.
					int servicePlayingIndex = servicePlaylist.getCurrentIndex();
					if (servicePlayingIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(servicePlayingIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
						if (audioServiceCurrentItem != null) {
							servicePlayingIndex = playlist.indexOf(audioServiceCurrentItem);
							if (servicePlayingIndex == -1) {
								servicePlayingIndex = playlist.indexOf(audioServiceCurrentItem.uri);
							}
						}
						else {
							servicePlayingIndex = -1;
						}
					}
					if (playlist.isValidIndex(servicePlayingIndex)) {
						playlist.setCurrentIndex(servicePlayingIndex);
					}
				}
				// Copies the service's playback state into the playlist before handing it over.
				playlist.playerState = audioService.getPlaybackState();
			}
			// Runs even when the service had no playlist, so the service always ends up with the
			// given one.
			audioService.setPlaylist(playlist);
			audioService.activePlayerType = 0;
		}
	}

	/**
	 * Sets the current index even when nothing can play. Playback starts only if the adapter has
	 * an item at that index and the service is bound; the playlist goes to the service and a play
	 * intent with TRACK_INDEX is started.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.activePlayerType = 0;
			audioService.setCastingEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind, and the controls refresh
			// later in onServiceConnected rather than here.
			if (!audioBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}
	/**
	 * Broadcasts are ignored unless the service is playing this screen's playlist, so playback
	 * started from another screen does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
				intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; Enum.valueOf throws on any other
				// value.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
                        updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// The seek bar may not have been looked up yet here, so it is found first. A
					// real track title is cleared, but no_track is left showing.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// refreshControls picks up the duration and restarts the once-a-second
						// position polling.
						refreshControls();
                        updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					case Paused: {
                        updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so their playing or paused markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until refreshControls or the Stopped case has found
				// the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and a real title is
				// showing, the title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action)
					&& "com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged.
				String errorMessage = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norterio.anittaatencion.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Handles the results of LOAD, EXPAND and SAVE requests sent to the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is computed before the playlist field is replaced, so it compares the
				// service against the previous playlist. It is true only when a service exists and
				// either has no playlist or matches.
				boolean samePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}
				// Modes are read from preferences before the playlist is replaced, so the loaded
				// playlist takes the user's current choices over whatever it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands back its result through a static holder; when that is null,
				// the screen keeps its previous playlist.
				Playlist loadedPlaylist = Audio533123_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded playlist is saved back at once, so the stored file reflects the
					// modes just applied.
					savePlaylist();
					// samePlaylist was computed against the old playlist, so a service that was
					// playing it, or that had none, now gets the new instance.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.activePlayerType = 0;
					}
					refreshControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays
				// through an EXPAND request.
				expandPlaylist();
				return;
			}
			// Works like PLAYLIST_LOADED but skips the explicit save, because expandPlaylist
			// already asks the service to save after expanding. The refresh progress is hidden
			// even when no playlist came back.
			if ("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio533123_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.activePlayerType = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			if (!"com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING hides the
				// refresh progress.
				String status = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	/**
	 * Reads the stored name with SEQUENTIAL as default. Enum.valueOf never returns null, so the
	 * fallback to playlist, service or SEQUENTIAL runs only when there are no preferences; a
	 * stored name that is not a constant throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE_PREF,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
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
		return mode;
	}
	/**
	 * Same lookup as getShuffleMode, with OFF as the default and the same throw on an unknown
	 * stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE_PREF,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Uses a fixed file name, unlike the activity's own getPreferences store used for the scroll
	 * position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
	}
	/**
	 * Compares with isSameAs rather than identity, so an equivalent rebuilt playlist still counts
	 * as current.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Before API 23 there is no runtime check, so the result is true; from API 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * Builds a base playlist carrying path, modes and id, and puts it in the manager's static
	 * holder before sending EXPAND. The resource array IDs, the JSON file name and a save-after
	 * flag go in the intent. The result arrives as PLAYLIST_EXPANDED, PLAYLIST_NOT_LOADED or
	 * ERROR, and the refresh item shows progress until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norterio.anittaatencion.Audio533123.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio533123_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio533123/playlist_974013_245788_533123";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio533123_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio533123_track_files);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio533123_track_titles);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio533123_track_descriptions);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio533123_track_types);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME",
				"Audio533123_playlist.json");
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * plays this screen's playlist; e.g. while another screen's playlist plays, play is shown
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			if (visible) {
		    	playButton.setVisibility(View.GONE);
		    }
		    else {
		    	playButton.setVisibility(View.VISIBLE);
		    }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (visible) {
		    	pauseButton.setVisibility(View.VISIBLE);
		    }
		    else {
		    	pauseButton.setVisibility(View.GONE);
		    }
		}
    }
	/**
	 * False for a null url or for the uri last stored in lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * Saves the pending request, then asks the user. OK opens the system write-settings screen for
	 * this package, which reports back to onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or
	 * back clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int pendingTrackIndex) {
		pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						// Both dialog buttons share this listener, so the button id tells OK from
						// Cancel.
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								Audio533123.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						Audio533123.this.pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * The pending values are stored first because onRequestPermissionsResult reads
	 * pendingTrackIndex when the answer arrives. If storage write is already granted, the sound is
	 * set at once. Otherwise the app shows its explanation dialog before asking when the system
	 * says a rationale is due, or asks directly.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio533123.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Maps request codes 1, 2 and 3 to ringtone, notification and alarm; pending values
			// are cleared once the request has been handled.
			switch (requestCode) {
				case 1:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * The same listener serves both buttons; callers tell them apart by the button id.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Looks the seek bar up again on each call. When the service plays this playlist, the bar is
	 * enabled, sized to the duration once prepared, and polling starts if playing. Otherwise the
	 * bar is disabled and zeroed, the times read 0:00, the title becomes no_track, blinking stops
	 * and the list redraws.
	 */
	private void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when none is known yet or it still
					// says no_track, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 shows as 0:00.
					progress = audioService.getDuration();
					if (progress != -1) {
						setTotalTime(TimeFormatter.format(progress));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// User drags seek only while the service plays this playlist, but the time
						// label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
                updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
            updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
            resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
    /**
     * Puts the current playlist in the manager's static holder, then sends SAVE with the JSON file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533123.PlaylistManager.action.SAVE", null,
                this, Audio533123_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533123_playlist.json");
        Audio533123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so scroll state and
	 * listeners stay in place.
	 */
	void refreshPlaylistView() {
	    if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio533123));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        // Restores the row saved by savePlaybackState on pause or refresh; 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt(SCROLL_POSITION_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
        // Pending auto-play starts only when the service is stopped, or is paused on a different
        // playlist. autoPlayTrack is always cleared; autoPlayFirst is cleared only after its check
        // ran.
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrackAt(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	}
            else if (autoPlayFirst) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
    				playTrackAt(0);
    			}
            }
            else {
            	return;
            }
            autoPlayFirst = false;
        }
	}
	/**
	 * Saves the first fully visible row (NO_POSITION becomes 0) plus the playlist's player state
	 * and current index. commit writes synchronously, so the values are on disk before onPause
	 * returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SCROLL_POSITION_KEY, first);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREFKEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREFKEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Returns "audio_event".
	 */
	private static String getEventCategoryName() {
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Play pushes the playlist to the service and starts it at the current index, or at 0 with no
	 * playlist; without a bound service it does nothing. Pause and stop only send the service
	 * action.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.activePlayerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventCategoryName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist;
				// otherwise they move the local current index and redraw the list, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	public final void onItemClick(int itemIndex) {
		// Negative positions from the adapter are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		getEventCategoryName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Invalid positions get no entries at all. A position with no item still gets the sound and
	 * share entries, under a generic header. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_DETAILS_ITEM, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(GROUP_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist position; -1 is not one of this screen's entries and goes to
		// the base class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == GROUP_DETAILS_ITEM) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.type.isLiveStream();
					pendingTrackInfoItem = item;
					// Showing the progress dialog triggers onPrepareDialog, which starts the fetch
					// for pendingTrackInfoItem.
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}
		switch (groupId) {
			case GROUP_SET_RINGTONE: {
				if (ringtoneEnabled) {
					// The write-settings permission is checked first, then the storage permission,
					// so a ringtone can take two user round trips before it is set.
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
				return true;
			}
			case GROUP_SET_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				return true;
			}
			case GROUP_SET_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_ALARM_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
					}
				}
				return true;
			}
			case GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// The share text describes the chosen row, not the track being played.
							String text = getNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}
			// download and play
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// The play intent is wrapped in a PendingIntent that the cache service
						// gets with the download, alongside a second PendingIntent that reloads
						// the playlist JSON. Each uses its own RequestCodes.next() value so the
						// system keeps them apart instead of matching one to the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID",
									currentPlaylist.playlistId);
						}
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX",
								Audio533123_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
						}
						Intent loadIntent = Audio533123_PlaylistManager.createLoadIntent(this,
								"Audio533123_playlist.json");
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service unbound, the same request goes out as a DOWNLOAD
						// intent with AUTOPLAY set.
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(downloadIntent);
						}
						getEventCategoryName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}
			// download
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Download only; without a bound cache service the request is sent as a
						// DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			// cancel download
			case 13: {
				// Cancelling needs a bound cache service; otherwise nothing happens and the entry
				// still counts as handled.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				return true;
			}
			// play
			case 14:
			case 15: {
				playTrackAt(position);
				getEventCategoryName();
				getActivityTitleForAnalytics();
				return true;
			}
			// pause
			case 16: {
				// Pause acts only on the track the service is currently playing from this
				// playlist; any other row does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.activePlayerType = 0;
					audioService.setCastingEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					return true;
				}
				return true;
			}
			// stop
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.activePlayerType = 0;
					audioService.setCastingEnabled(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					return true;
				}
				return true;
			}
			// rewind to the start
			case 18: {
				// For the active track, playback seeks to 0 and any stored progress is reset. For
				// another track only the stored progress is reset, which needs the cache service.
				// The list redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.activePlayerType = 0;
						audioService.setCastingEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						handled = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// delete download
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Without a bound cache service the delete goes out as a DELETE intent.
						if (cacheService != null) {
							cacheService.deleteFile(item.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", item.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533123_activity_title);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Back from the write-settings screen: with the setting granted, a pending request goes on
		// to the storage permission step; without it, the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio533123_activity_title);
		// The music controls are inflated into the stub. View.NO_ID keeps the inflated root's own
		// id from its layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		// The layout must contain the recycler; later methods call it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
			appLabelRes = ResourceUtils.getDefaultValue(this);
        }
		boolean restoringTrackInfo = false;
		// Restores track info and title state. A saved pending info item marks track info as being
		// restored, even when the dialog itself was not showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is not already loading, an expandable playlist is requested with LOAD.
		// The maximum cache age is 86400000 ms (24 hours), or 0 while track info is being
		// restored. Otherwise the playlist is built at once from the resource arrays.
		if (!Audio533123_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533123_track_types,
					R.array.Audio533123_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				Intent loaderIntent = new Intent("com.norterio.anittaatencion.Audio533123.PlaylistManager.action.LOAD",
						null, this, Audio533123_PlaylistManager.class);
				loaderIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME",
						"Audio533123_playlist.json");
				loaderIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				startService(loaderIntent);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio533123/playlist_974013_245788_533123";
				Playlist.PlaylistExpander tracks = expander.loadFromResources(this, R.array.Audio533123_track_files,
						R.array.Audio533123_track_titles,
						R.array.Audio533123_track_descriptions,
						R.array.Audio533123_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// While a load is in progress, flags are recomputed only on a fresh start, since a
			// restored state already holds them; the refresh progress shows if the manager is
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio533123_track_types,
						R.array.Audio533123_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio533123_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.update();
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the text color from the toolbar theme.
		applyToolbarColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// OK or cancel clears showingTrackInfo, so a later save does not restore a closed
			// dialog.
			case TRACK_INFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				    .setTitle(R.string.track_info_dialog_title)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public final void onClick(DialogInterface dialog, int id) {
	                    	showingTrackInfo = false;
	                    }
	                })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
	                .create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling kills the running task and removes the dialog, so the next showDialog
				// builds a fresh one; with no task running, cancel leaves these fields as they
				// are.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTaskRef != null) {
							infoTaskRef.cancel(true);
							infoTaskRef = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
	    // The refresh item stays only when needRefreshAction is set; progress requested earlier
	    // shows now that the item exists.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		showRefreshAction();
	    	}
	    }
	    else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Without a menu item yet, startProgressWhenReady is set so onCreateOptionsMenu shows progress
	 * later.
	 */
	void showRefreshAction() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			needProgress = false;
		}
		startProgressWhenReady = needProgress;
	}
	/**
	 * Also clears any deferred progress request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	@Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.update();
	}
	@Override
	protected void onDestroy() {
		// The task is cancelled and the blinker stopped so neither touches the activity after it
		// is gone.
		if (infoTaskRef != null) {
			infoTaskRef.cancel(true);
			infoTaskRef = null;
		}
		pendingTrackInfoItem = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionPerformed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can restore it afterwards.
				savePlaybackState();
				expandPlaylist();
				getEventCategoryName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					actionPerformed = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					actionPerformed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					actionPerformed = false;
				}
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				// Uses the service's now-playing text whenever the service is prepared, whichever
				// playlist it plays, and adds the uri for a remote current item. Otherwise it uses
				// this playlist's current item, and as a last resort the app label in the
				// listening_to format.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
				}
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				actionPerformed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				actionPerformed = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			}
			default: {
				actionPerformed = false;
				break;
			}
		}
		if (!actionPerformed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	protected void onPause() {
		// Scroll position and player state are written each time the screen leaves the foreground.
		super.onPause();
		savePlaybackState();
		retainedForConfigChange = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// Each section's heading, divider and text show only when its value is non-empty;
				// a missing title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitleTextView != null) {
						String titleText = trackInfoTitle;
						if (titleText == null || titleText.length() == 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						trackTitleTextView.setText(titleText);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
						    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						    if (scrollView != null) {
						    	// Restoring the scroll is posted so it runs after the dialog is
						    	// laid out, when scrollTo has a content height to work with.
						    	scrollView.post(new Runnable()
						    	{
						    	    @Override
						    	    public final void run()
						    	    {
						    	        scrollView.scrollTo(0, trackInfoScrollY);
						    	    }
						    	});
						    }
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					// Live streams use MetadataTask, unless the uri equals lastBadHtml, in which
					// case the item shows at once with empty metadata. Assets use AssetInfoTask on
					// a descriptor that includes the asset folder, e.g. folder "a" and uri "b.mp3"
					// open "a/b.mp3". Other items use StreamMetadataTask.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							Audio533123_StreamInfoListener callback = new Audio533123_StreamInfoListener(this, audioItem);
							MetadataTask task = new MetadataTask(callback);
							infoTaskRef = task;
							task.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = audioItem;
						TrackInfoCallback infoCallback = new Audio533123_TrackInfoCallback(this, audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoCallback);
							infoTaskRef = task;
							try {
								String fileName = audioItem.uri;
								String folder = playlist.assetFolder;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTaskRef = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						}
						else {
							StreamMetadataTask task = new StreamMetadataTask(infoCallback);
							infoTaskRef = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no pending item, which can happen after recreation, a runnable is
					// posted that reports track info as unavailable.
					if (uiHandler != null) {
						uiHandler.post(new Audio533123_UnableToGetTrackInfoRunnable(this));
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	/**
	 * Fetch state is cleared at once; the dialog work is posted to uiHandler so it runs on the
	 * main thread. Non-empty metadata adds the song title after two line breaks, plus a block with
	 * online status (status non-zero means online), listeners, peak, maximum and bitrate. Artist,
	 * album and year are always cleared.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		infoTaskRef = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					String shoutcastText = "";
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineBreak = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineBreak + lineBreak +
									metadata.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						shoutcastText = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += lineBreak;
						shoutcastText += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						shoutcastText += lineBreak;
						shoutcastText += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						shoutcastText += lineBreak;
						shoutcastText += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						shoutcastText += lineBreak;
						shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode; repeat does the same
		// below, with OFF as the default.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				MenuItem subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// On a grant the pending track gets the matching sound type; a denial does nothing, and
		// the pending values are cleared in both cases.
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reload();
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause resets the
		// flag.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps a second onStart from binding again while a bind is still pending.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only once per start; onStop unregisters it and
		// sets it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norterio.anittaatencion.Audio533123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Controls refresh here with whatever service is known; onServiceConnected refreshes them
		// again once binding completes.
		refreshControls();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless a save is already running.
		if (playlistExpandable && !Audio533123_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTaskRef != null) {
			cacheTaskRef.cancel(true);
			cacheTaskRef = null;
		}
		// Bind flags are reset only when a binding completed; receivers and cached views are
		// dropped so the next onStart finds them afresh.
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	// -1 means: take the text color from the toolbar theme
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.textColor = textColor;
		}
		// The inactive color starts as the text color and is derived from the toolbar theme when
		// one is set; shuffle and repeat use it, while the other controls use the text color.
		inactiveColor = this.textColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.textColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.textColor);
		}
	}
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
		// A swatch of -1 keeps the current background; the title color still goes through
		// applyToolbarColors, where -1 means the theme color.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleColor);
	}
	/**
	 * Turning shuffle on shuffles the local playlist. The service playlist is shuffled only when
	 * its order differs from the local one, or when there is no local playlist. The mode is saved,
	 * and a toast shows only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean changedPlaylist;
				if (playlist != null) {
					changedPlaylist = !servicePlaylist.isSameOrder(playlist);
				}
				else {
					changedPlaylist = true;
				}
				if (changedPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive color, while SHUFFLE keeps the current icon
	 * in the text color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int colorFilter;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
				case SHUFFLE: {
					colorFilter = textColor;
					break;
				}
				default: {
					indicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicatorShuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the repeat icon; both of the last two end up in the text color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int colorFilter;
			switch (repeatMode) {
				case OFF: {
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = textColor;
					break;
				}
				case ALL_TRACKS: {
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = textColor;
					break;
				}
				default: {
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicatorRepeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service gets the mode before the local playlist, then the indicator and the stored
	 * preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * One Toast is created once and reused, with its text replaced on each call.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
}
