/*
 * Shows one bundled audio playlist, plays it through a bound AudioService, and lets the user share
 * a track or hand it to SetRingtoneService as a ringtone, notification sound or alarm sound.
 * onCreate either builds the playlist straight from resource arrays or, when those arrays need
 * expanding, asks Audio533105_PlaylistManager to load a saved JSON copy; that result comes back as
 * a local broadcast, which replaces the playlist field and pushes the list to the service. onStart
 * binds the service and registers three local receivers, and onStop undoes both and saves an
 * expandable playlist. The seek bar, time labels, title and play/pause buttons are refreshed from
 * service state by updatePlaybackUi, by service broadcasts and by a one-second progress runnable.
 * Setting a sound runs through write-settings and storage-permission steps, with
 * pendingRequestCode and pendingTrackIndex carrying the request across their asynchronous answers.
 */
package com.norterio.anittaatencion;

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

import com.norterio.anittaatencion.Playlist.RepeatMode;
import com.norterio.anittaatencion.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the transport buttons and for both PlaylistAdapter
 * callbacks, so refreshTrackList passes this instance three times when it builds the adapter.
 */
public class Audio533105 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it, with the "material" key, whether a
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate fills it from ResourceUtils.getDefaultValue; both share paths use
	 * its label as the fallback text when no track text can be built.
	 */
	int appLabelRes = -1;
	private int toolbarColor;
	/**
	 * Holds request code 1, 2 or 3 (ringtone, notification, alarm) of a set-sound action that is
	 * waiting for a permission answer, or -1 when nothing waits. Every answer path resets it
	 * together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * The start value is replaced once applyToolbarTheme runs from onCreate. accentColor tints the
	 * transport controls and active mode icons, and dimColor tints the inactive shuffle and repeat
	 * icons.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceStarting is set before bindService and cleared only in onStop, so onStart does not
	 * bind a second time while a bind is already under way.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareMenuEnabled decides whether the toolbar share item
	 * stays. All of them start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Content of the track info dialog (id 2). showTrackInfo fills it, onPrepareDialog displays
	 * it, and onSaveInstanceState stores it so the dialog comes back with the same text after
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 by showTrackInfo for a new track.
	 */
	int trackInfoScrollY;
	View trackInfoView;
	/**
	 * Track whose info is being looked up behind the progress dialog (id 3). It is saved as
	 * "GettingTrackInfo", and when onCreate restores it, that also counts as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * URI compared by isNewBadUrl: a live-stream lookup is skipped when the item's URI equals it.
	 * It is kept across recreation, and volatile makes a write on one thread visible to reads on
	 * another.
	 */
	volatile String lastBadUrl;
	/**
	 * Next visibility the blinker applies to the elapsed-time label. It starts false, so the very
	 * first tick hides the label; stopBlinking does not reset it.
	 */
	private boolean blinkVisible = false;
	/**
	 * These receivers are registered with this LocalBroadcastManager in onStart and set back to
	 * null after unregistering in onStop, so a null field means that receiver is not registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so a sync does not report into a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the dialog work from showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Set by onServiceConnected and cleared in onDestroy. It is null before the first connection,
	 * so each caller checks it before use.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder must be a ServiceBinder; the service instance is taken from its
			// serviceRef.
			AudioService audioservice = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio533105.this.audioService = audioservice;
			serviceBound = true;
			// Refreshing the controls first lets them show the service's state before the two
			// playlists are reconciled below.
			updatePlaybackUi();
			// A service that is already paused on this playlist gets the blinking elapsed time at
			// once, the same as a Paused broadcast would give.
			if (Audio533105.this.audioService != null && isPlayingCurrentPlaylist() && Audio533105.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconciles the two playlists. A service with no list, or an empty one, takes this
			// activity's list. A service holding the same list keeps its own instance, and this
			// activity and its adapter adopt it, so both share one current index and player state.
			// A service playing some other list is left alone.
			if (playlist != null && Audio533105.this.audioService != null) {
				Playlist servicePlaylist = Audio533105.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio533105.this.audioService.setPlaylist(playlist);
					AudioService audioservice2 = Audio533105.this.audioService;
					// As in playTrack, handing over the list also sets activePlayerType to 0 and
					// turns casting off.
					audioservice2.activePlayerType = 0;
					audioservice2.setCastingEnabled(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					AudioService audioservice3 = Audio533105.this.audioService;
					audioservice3.activePlayerType = 0;
					audioservice3.setCastingEnabled(false);
					PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistadapter != null) {
						playlistadapter.setPlaylist(servicePlaylist);
					}
				}
				// An AutoPlayTrack index from the launching intent is played once and then
				// cleared. playFirstPending is cleared too, so at most one track starts here.
				// Example: AutoPlayTrack 2 plays track 2 and leaves autoPlayTrack at -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// Both icons are drawn from the saved preferences, read through getShuffleMode and
			// getRepeatMode.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, the cache service selects the shared "audio_cache.dat" file and then merges in
	 * the entries of this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			AudioCacheService audiocacheservice = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio533105.this.audioCacheService = audiocacheservice;
			cacheBound = true;
			Audio533105.this.audioCacheService.selectFile("audio_cache.dat");
			Audio533105.this.audioCacheService.mergeFromCache("Audio533105_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			// The request handle belongs to the cache service connection and is dropped with it.
			Audio533105.this.cacheHandle = null;
		}

	};
	private CacheRequest cacheHandle;
	/**
	 * The views below are looked up on first use. onStop sets seekBar and trackTitleView back to
	 * null, so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Text last given to the title label, kept even when the view is absent. It is saved in the
	 * bundle and compared with the no_track string to decide whether the title may be replaced.
	 */
	String statusText;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. Such a
	 * playlist is loaded, expanded and saved through Audio533105_PlaylistManager instead of being
	 * built directly.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending; // sets whether we should play the first track in the playlist
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * A refresh spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * applies it later. It is saved in the bundle.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved in the bundle.
	 */
	private boolean needsRefresh;
	// Toggles the elapsed-time label on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the time label has been found; the Blinker decides how often this
			// runs.
			if (currentTimeView != null) {
				TextView currenttimeview = currentTimeView;
				int visibility;
				// INVISIBLE keeps the label's space, so the controls do not shift while blinking.
				if (Audio533105.this.blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currenttimeview.setVisibility(visibility);
				// Flipping after the visibility is applied makes consecutive ticks alternate
				// between hidden and shown.
				Audio533105.this.blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * -1 means no track is to be played automatically; onCreate fills it from the AutoPlayTrack
	 * intent extra.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The list shown in the recycler. It is replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * broadcasts and may be swapped for the service's instance in onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Updates the seek bar and elapsed label from the service's position, and reposts itself every
	 * 1000 ms only while the service is playing, so pausing or stopping ends the chain on its own.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio533105.this.audioService != null) {
				SeekBar seekbar = seekBar;
				// After onStop clears seekBar, the chain ends here.
				if (seekbar == null) {
					return;
				}
				int i = Audio533105.this.audioService.getCurrentPosition();
				// A position of -1 shows "0:00"; ProgressBar clamps the -1 progress to its
				// minimum.
				if (i != -1) {
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				} else {
					seekBar.setProgress(i);
					setCurrentTimeText("0:00");
				}
				if (Audio533105.this.audioService.isPlaying()) {
					// Posting through the seek bar keeps the next tick on the UI thread.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and,
	 * when the player service is bound, with the playback state, then reports whether any record
	 * changed. The activity field must be assigned before execute(), because doInBackground reads
	 * the playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio533105 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist1 = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service, no record is checked and the result is
			// false.
			if (playlist1 == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheservice = activity.audioCacheService;
				}
			} else {
				// Settings are read once per run, so a change made during the run applies from the
				// next run.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean downloadEnabled = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item matters only when the service plays this same
					// list; otherwise AudioItem.empty() takes its place in the comparisons below.
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem itemCurrent = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					boolean update = false;
					// A cancelled task stops between items and leaves the rest unchecked.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isSame = item.isSameAs(itemCurrent);
							// Items for which isDownloaded returns false skip the file checks and
							// the queued and stale state handling.
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem item1 = activity.audioCacheService.getItem(url);
								// A cached record keeps its flag only while caching is enabled and
								// its file exists. Example: with caching disabled, fileExists is
								// false, so every cached item is marked not downloaded and update
								// becomes true.
								if (item1.cached) {
									final boolean fileExists;
									if (cachingEnabled && activity.audioCacheService != null && item1.filePath != null && item1.filePath.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(item1.filePath));
										fileExists = file.exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										update = true;
									}
								} else if (item1.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists2;
									if (cachingEnabled && activity.audioCacheService != null && item1.filePath != null && item1.filePath.length() > 0) {
										File file1 = new File(activity.audioCacheService.getFilePath(item1.filePath));
										fileExists2 = file1.exists();
									} else {
										fileExists2 = false;
									}
									if (fileExists2) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									update = true;
								}
								// A QUEUED item starts downloading when downloads are enabled and
								// the item is cacheable and not a live stream. A PLAYING or
								// STREAMING record that is not the service's current item of this
								// list is set to STOPPED.
								CacheItem.CacheState cachestate = item1.state;
								if (downloadEnabled && cachestate == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!sameList || !isSame)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
							// The service's current item gets a state that mirrors the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other state, continue skips the write and leaves update unchanged.
							if (sameList && isSame) {
								CacheItem.CacheState cachestate1;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cachestate1 = CacheItem.CacheState.STREAMING;
									} else {
										cachestate1 = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cachestate1 = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemState(url, cachestate1);
								update = true;
							}
						}
					}

					changed = update;
				} else {
					// Without a bound player service, only the file checks run and no playback
					// state is written.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheitem = activity.audioCacheService.getItem(url);
								if (cacheitem.cached) {
									boolean fileExists;
									if (cachingEnabled && activity.audioCacheService != null && cacheitem.filePath != null && cacheitem.filePath.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(cacheitem.filePath));
										fileExists = file.exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists;
									if (cachingEnabled && activity.audioCacheService != null && cacheitem.filePath != null && cacheitem.filePath.length() > 0) {
										File file1 = new File(activity.audioCacheService.getFilePath(cacheitem.filePath));
										fileExists = file1.exists();
									} else {
										fileExists = false;
									}
									if (fileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}

				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// A cancelled task, or one that changed nothing, leaves the list as it is; otherwise
			// the whole adapter is rebound so the rows show the new cache states.
			Boolean changed = (Boolean) obj;
			if (isCancelled() || !changed.booleanValue()) {
				return;
			}
			Audio533105 audioactivity = activity;
			if (audioactivity.recyclerView != null) {
				RecyclerView.Adapter adapter = audioactivity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for a track. item.subtitle, item.episodeIndex and item.episodeCount
	 * fill the album, artist and year slots, joined with ", " inside parentheses after the title.
	 * Example: title "Song", subtitle "A", no artist and year "2000" give "Song (A, 2000)"; artist
	 * "B" and year "2000" without a subtitle give "Song (B, 2000)".
	 */
	private String buildTrackText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.subtitle;
				String artist = item.episodeIndex;
				String year = item.episodeCount;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							text = text + year;
						}
					} else {
						text = text + artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					title = text + ")";
				}
				// A remote item also carries its URI after a space.
				if (item.isRemote()) {
					s = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					s = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
		}
		// s fills the single format argument of R.string.listening_to.
		return getString(R.string.listening_to, new Object[] {
			s
		});
	}

	/**
	 * Finishes a set-sound request at once when WRITE_EXTERNAL_STORAGE is already granted, and
	 * otherwise asks for the permission, first explaining why when the system says a rationale
	 * should be shown. requestCode doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the grant the permission has to be requested, and the set then finishes
		// asynchronously in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialoginterface, int which) {
						// Any answer other than OK drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored pendingRequestCode equals the requestCode set above.
							ActivityCompat.requestPermissions(Audio533105.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
			}
			return;
		}
		// Request code 3 maps to sound type 4 (alarm); 1 and 2 pass through unchanged. Any other
		// code sets nothing but still clears the pending pair.
		switch (requestCode) {
		case 1:
			setTrackAsSound(trackIndex, 1);
			break;

		case 2:
			setTrackAsSound(trackIndex, 2);
			break;

		case 3:
			setTrackAsSound(trackIndex, 4);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called by the lookup callbacks. It clears the task and pending item at once and posts the
	 * dialog work to handler, so the dialogs are touched on the UI thread. The progress dialog (id
	 * 3) is removed before the info dialog (id 2) is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackmetadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcastText;
					removeDialog(3);
					// Without metadata, only the item title shows. With a song title, the dialog
					// title becomes the item title, two line separators and the song title, and
					// the status, listener counts and bitrate go into the stream statistics
					// section.
					if (trackmetadata == null || trackmetadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						shoutcastText = "";
					} else {
						String separator = System.getProperty("line.separator");
						if (trackmetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + trackmetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online string and zero selects the offline
						// one.
						shoutcastText = new StringBuilder()
								.append(getString(trackmetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(separator)
								.append(getString(R.string.metadata_current_listeners, new Object[] {
									Integer.valueOf(trackmetadata.currentListeners), Integer.valueOf(trackmetadata.uniqueListeners)
								}))
								.append(separator)
								.append(getString(R.string.metadata_peak_listeners, new Object[] {
									Integer.valueOf(trackmetadata.peakListeners)
								}))
								.append(separator)
								.append(getString(R.string.metadata_max_listeners, new Object[] {
									Integer.valueOf(trackmetadata.maxListeners)
								}))
								.append(separator)
								.append(getString(R.string.metadata_bitrate, new Object[] {
									Integer.valueOf(trackmetadata.bitrate)
								})).toString();
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for every looked-up track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new track opens with its description scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}

			});
		}
	}

	/**
	 * Tints the shuffle indicator. SHUFFLE keeps the current drawable and gets the accent color;
	 * SEQUENTIAL and any other value get the plain shuffle drawable in dimColor. Nothing happens
	 * when the layout has no indicator.
	 */
	private void updateShuffleIcon(ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton == null) {
			return;
		}
		int color;
		switch (shufflemode) {
		case SEQUENTIAL:
			imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = dimColor;
			break;

		case SHUFFLE:
			color = accentColor;
			break;

		default:
			imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imagebutton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
			return;
		}
		imagebutton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list, redraws the icon, saves
	 * the mode under "PLAYLIST_MODE" and shows a toast for a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode shufflemode, String s) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shufflemode;
			// The service's list is shuffled separately only when there is no local list or its
			// order differs from the local one. When both hold the same order, the list shuffled
			// above keeps that order.
			if (shufflemode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shufflemode);
		SharedPreferences sharedpreferences = getPlayerPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				// The enum name is stored because getShuffleMode reads it back with
				// ShuffleMode.valueOf; commit() writes synchronously.
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Draws the repeat indicator. ONE_TRACK uses the repeat-one drawable in the accent color. OFF
	 * and ALL_TRACKS share the plain repeat drawable and differ by tint: dimColor for OFF,
	 * accentColor for ALL_TRACKS.
	 */
	private void updateRepeatIcon(RepeatMode repeatmode)
	{
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview == null) {
			return;
		}
		int color;
		switch (repeatmode) {
		case OFF:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = dimColor;
			break;

		case ONE_TRACK:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;

		case ALL_TRACKS:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = accentColor;
			break;

		default:
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageview.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
			return;
		}
		imageview.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the repeat mode on the service first and then on the local list, redraws the icon, and
	 * saves the mode name under "REPEAT_MODE", which getRepeatMode reads with RepeatMode.valueOf.
	 */
	private void setRepeatMode(RepeatMode repeatmode, String s) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIcon(repeatmode);
		SharedPreferences sharedpreferences = getPlayerPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor sharedpreferences_editor = sharedpreferences.edit();
			if (sharedpreferences_editor != null) {
				sharedpreferences_editor.putString("REPEAT_MODE", repeatmode.name());
				sharedpreferences_editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the which argument.
	 * Cancelling the dialog, for example with back, goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
	{
		(new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * The pause button shows only while playing is true and the service plays this playlist; in
	 * every other case the play button shows. Both buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean flag;
		if (!playing || !isPlayingCurrentPlaylist()) {
			flag = false;
		} else {
			flag = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (flag) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (flag) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadUrl; a null URI gives false. While
	 * lastBadUrl is null, any non-null URI counts as new.
	 */
	private boolean isNewBadUrl(String badurl) {
		return badurl != null && !badurl.equals(lastBadUrl);
	}

	/**
	 * Asks the user first, then on OK opens the system screen that grants this package
	 * write-settings access, with request code 50; onActivityResult checks that code and moves on
	 * to the storage step. Any other answer drops the pending request.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialoginterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new android.content.DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialoginterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	// Makes the service use the given playlist, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new list, nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.validate();
				// A service list that matches the current one needs no index transfer. Otherwise
				// the new list is accepted only when it is the same playlist as the service's; a
				// different one returns here and leaves the service untouched.
				if (!current.matches((Object) playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's index is kept if it still points at the service's current
					// item; otherwise the new list is searched for that item, then for its URI.
					// Example: if index 5 names another item than the one playing, and the playing
					// item sits at 2 in the new list, the index becomes 2.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied, so the list reports the right player
				// state after the swap.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.activePlayerType = 0;
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind the previous one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Resolves the accent and dim colors and tints the controls. A color of -1 takes the toolbar
	 * theme's text color, and when the theme has no toolbar_theme attribute accentColor keeps its
	 * value. dimColor is the theme's inactive variant of accentColor, or accentColor itself
	 * without that attribute.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		dimColor = accentColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), accentColor);
		}
		// The transport buttons and the time and title labels use accentColor. The shuffle and
		// repeat indicators start dim, and updateShuffleIcon and updateRepeatIcon later recolor
		// them for their mode.
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(accentColor);
		}
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(accentColor);
		}
		imageview = (ImageView) findViewById(R.id.prev);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.next);
		if (imageview != null) {
			imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null) {
			imageview.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			imageview.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null) {
			textview.setTextColor(accentColor);
		}
	}

	/**
	 * soundType is 1, 2 or 4. getSoundTypeName throws for any other value. An
	 * out-of-range index leaves item null and shows the could-not-get-item toast.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
		// nothing is attempted.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null) {
				// A live stream cannot become a sound, and the ringtone type also needs a phone
				// radio.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasCellularPhone() && soundType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService does the actual setting from the item, the playlist's asset
				// folder and the sound type, and its result comes back as a local broadcast to
				// SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Plays track i of this activity's list. The local current index moves first, then the item is
	 * read through the adapter; without an item or a bound service nothing is sent.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(i);
		}
		if (item != null) {
			if (audioService != null) {
				// The service is handed this list before the play intent, so the track index in
				// the intent refers to it; startService keeps the service running beyond the
				// binding.
				audioService.setPlaylist(playlist);
				audioService.activePlayerType = 0;
				audioService.setCastingEnabled(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", i);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi look it up again and
				// replace the title with the service's now-playing text.
				trackTitleView = null;
				// While unbound, the play intent also binds with BIND_AUTO_CREATE, and
				// onServiceConnected refreshes the UI. When already bound, the UI is refreshed
				// right away.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Builds the lower-case event name "audio_event".
	 */
	private static String getEventName() {
		return (new StringBuilder("Audio")).append("_event").toString().toLowerCase();
	}

	/**
	 * Maps sound types to their display names: 1 ringtone, 2 notification sound, 4 alarm sound.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != 4) {
			switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is stored even when the view is absent, so it can still be saved and compared
	 * later.
	 */
	private void setTrackTitleText(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Asks Audio533105_PlaylistManager to rebuild the playlist from the resource arrays. A
	 * descriptor with the same path, modes and id that onCreate uses is stored as the manager's
	 * current playlist before the intent is sent, and the manager saves the result to
	 * "Audio533105_playlist.json". The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norterio.anittaatencion.Audio533105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533105_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.path = "Audio533105/playlist_974013_245788_533105";
		playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistexpander.shuffleMode = getShuffleMode();
		playlistexpander.repeatMode = getRepeatMode();
		playlistexpander.playlistId = getClass().getName();
		Audio533105_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533105_track_files);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533105_track_titles);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533105_track_descriptions);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533105_track_types);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533105_playlist.json");
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The shuffle and repeat modes live in this shared file, while savePlaybackState uses the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved name defaults to OFF, and RepeatMode.valueOf throws for a name that is not a
	 * constant. The fallbacks to the playlist, then the service, then OFF apply only when no
	 * preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences sharedpreferences = getPlayerPrefs();
		RepeatMode repeatmode;
		if (sharedpreferences != null) {
			repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			repeatmode = null;
		}
		if (repeatmode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatmode = RepeatMode.OFF;
		}
		return repeatmode;
	}

	/**
	 * Same lookup for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallbacks.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences sharedpreferences = getPlayerPrefs();
		ShuffleMode shufflemode;
		if (sharedpreferences != null) {
			shufflemode = ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			shufflemode = null;
		}
		if (shufflemode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shufflemode = ShuffleMode.SEQUENTIAL;
		}
		return shufflemode;
	}

	/**
	 * Saves the first fully visible row so refreshTrackList can scroll back to it; -1, meaning no
	 * row is fully visible, is stored as 0. With a playlist, its player state name and current
	 * index are saved too.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate for most UI updates: the service is bound and plays the same playlist this activity
	 * shows.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The playlist object is handed over through a static setter before the intent, and the
	 * manager writes it to "Audio533105_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norterio.anittaatencion.Audio533105.PlaylistManager.action.SAVE", null, this, Audio533105_PlaylistManager.class);
		intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533105_playlist.json");
		Audio533105_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blinker may stop while the label is hidden, so the label is made visible again here.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int i) {
		// RecyclerView.NO_POSITION is -1, so a click on a row without a position is ignored.
		if (i < 0) {
			return;
		}
		playTrack(i);
		Audio533105.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. The group id names the action (1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info) and the item id is the track index. The ringtone entry needs a
	 * phone radio, and an invalid index adds no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem item = playlist.getItem(i);
			if (item != null) {
				contextmenu.setHeaderTitle(item.title);
				contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533105_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. The result code is not
	 * consulted; the access is checked again directly. With access and a pending request the
	 * storage step follows, and without access the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			// Play hands the service this list and plays its current index, or 0 when there is no
			// list.
			if (i == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.activePlayerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
					startService(intent);
					Audio533105.getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (i == R.id.prev) {
				// Previous and next go through the service only when it plays this list. Otherwise
				// only the local current index moves and the list redraws, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
					return;
				}
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (i == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
					return;
				}
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (i == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other current mode switches
				// to SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (i == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode repeatmode = getRepeatMode();
				switch (repeatmode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(menuitem);
		}
		int groupId = menuitem.getGroupId();
		// Group ids encode the action and the item id carries the track index; onCreateItemContextMenu
		// sets both.
		if (groupId == 6) {
			// Track info only records the item and shows the progress dialog; onPrepareDialog for
			// id 3 starts the lookup.
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null) {
					item1.type.isLiveStream();
					pendingItem = item1;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (!ringtoneEnabled) {
					break;
				}
				// With write-settings access the storage step runs at once; otherwise the
				// write-settings screen comes first and onActivityResult continues from there.
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(1, itemId);
					return true;
				}
				requestWriteSettingsThenSet(1, itemId);
				return true;

			case 2:
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(2, itemId);
					return true;
				}
				requestWriteSettingsThenSet(2, itemId);
				return true;

			case 3:
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(3, itemId);
					return true;
				}
				requestWriteSettingsThenSet(3, itemId);
				return true;

			case 4:
				if (!shareEnabled) {
					break;
				}
				// Shares the text from buildTrackText, or the app label through listening_to when
				// that text is empty.
				Intent intent = null;
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(itemId);
					if (item4 != null) {
						String s = buildTrackText(item4);
						String shareText = s;
						if (s.length() == 0) {
							shareText = getString(R.string.listening_to, new Object[] {
								ResourceUtils.getLabel(this, appLabelRes)
							});
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
				break;

			// Downloads the track and plays it when the download finishes. A PendingIntent carries
			// a play action for this track and list, plus a second PendingIntent that reloads the
			// saved JSON playlist. A bound cache service takes it directly; otherwise an intent
			// starts AudioCacheService with the same data.
			case 11:
				if (playlist != null) {
					AudioItem item5 = playlist.getItem(itemId);
					if (item5 != null && item5.isCacheable() && !item5.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item5.title;
						Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX", Audio533105_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
						}
						Intent loadIntent = Audio533105_PlaylistManager.createLoadIntent(this, "Audio533105_playlist.json");
						playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingintent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item5.uri, false, true, pendingintent);
							} else {
								Intent downloadIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", item5.uri);
								downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", pendingintent);
								startService(downloadIntent);
							}
							Audio533105.getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// PendingIntent.getService returned null, so no download is started.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Downloads without playing, directly or, when the cache service is not bound, through
			// an intent.
			case 12:
				if (playlist != null) {
					AudioItem item6 = playlist.getItem(itemId);
					if (item6 != null && item6.isCacheable() && !item6.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item6.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", item6.uri);
						downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item7 = playlist.getItem(itemId);
					if (item7 != null) {
						// Cancelling needs the bound cache service.
						audioCacheService.cancelDownload(item7.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);
				Audio533105.getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause and stop act only when the selected row is the service's current track of
				// this playlist.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.activePlayerType = 0;
					audioService.setCastingEnabled(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.activePlayerType = 0;
					audioService.setCastingEnabled(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;

			// Restarts a track. The service seeks to 0 if the track is the current one, and the
			// cache's saved progress is reset to 0; either change redraws the list.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.activePlayerType = 0;
						audioService.setCastingEnabled(false);
						audioService.seekTo(0);
						changed = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
						if (adapter1 != null) {
							adapter1.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(item.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", item.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuitem);
		}
		// A case that breaks out, such as a disabled action or an item that cannot be found, still
		// reports the selection as handled.
		return true;
	}

	/**
	 * Inflates the controls stub, wires the listeners, restores saved state, and picks how the
	 * playlist is obtained: built at once from resources, or requested from the playlist manager.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio533105_activity_title);
		boolean restoringTrackInfo = false;
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps its own id from the layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if (view == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		imagebutton = (ImageButton) findViewById(R.id.next);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imagebutton != null) {
			imagebutton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since recyclerView is dereferenced here and in
		// later handlers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelRes == -1) {
			appLabelRes = ResourceUtils.getDefaultValue(this);
		}
		// Restores the dialog text, the lookup item, the title text and the menu flags; a restored
		// lookup item also counts as restoring track info.
		if (bundle != null) {
			AudioItem audioitem;
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = bundle.getString("LastBad7Html");
			audioitem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			pendingItem = audioitem;
			if (audioitem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// When the manager is not already loading, the playlist is obtained now. An expandable one
		// is loaded from "Audio533105_playlist.json" with a maximum age of 86400000 ms (24 hours),
		// or 0 while track info is being shown or restored, and the list then arrives by
		// broadcast.
		if (!Audio533105_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533105_track_types, R.array.Audio533105_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAgeMillis = 86400000L;
				}
				Intent loadIntent = new Intent("com.norterio.anittaatencion.Audio533105.PlaylistManager.action.LOAD", null, this, Audio533105_PlaylistManager.class);
				loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533105_playlist.json");
				loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			} else {
				// A plain playlist is built from the four resource arrays with the saved modes and
				// shown at once.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.path = "Audio533105/playlist_974013_245788_533105";
				playlistexpander = playlistexpander.loadFromResources(this, R.array.Audio533105_track_files, R.array.Audio533105_track_titles, R.array.Audio533105_track_descriptions, R.array.Audio533105_track_types);
				playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistexpander.shuffleMode = getShuffleMode();
				playlistexpander.repeatMode = getRepeatMode();
				playlistexpander.playlistId = getClass().getName();
				playlist = playlistexpander.build();
				refreshTrackList();
			}
		} else {
			// A load is already running, so its broadcast will deliver the list. Only a fresh
			// start, without a saved bundle, recomputes the flags, and a running expansion shows
			// the spinner.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533105_track_types, R.array.Audio533105_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio533105_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.update();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks for the theme's colors until a toolbar swatch arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 is the indeterminate progress shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialoginterface, int j) {
					// Closing the info dialog clears the flag, so the dialog is not saved and
					// shown again after recreation.
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					showingTrackInfo = false;
				}

			}).create();

		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					// With a running lookup, cancelling the progress dialog cancels the task and
					// removes the dialog, so a later showDialog(3) builds a fresh one.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}

			});
			return progressdialog;

		default:
			return super.onCreateDialog(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem menuitem;
		// The share item is either forced into the toolbar with its icon or removed.
		if (shareMenuEnabled) {
			menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuitem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needsRefresh is set, and a spinner requested before
		// the menu existed is applied now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.update();
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding happens in onStop; here the lookup task and blinker are stopped and the
		// service reference is dropped.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled;
		switch (menuitem.getItemId()) {
		case R.id.goto_current_track:
			// This item only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so the rebuilt list can return to it.
			savePlaybackState();
			expandPlaylist();
			Audio533105.getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The repeat items are handled only when there is a playlist; otherwise the base class
		// gets them.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.share:
			// Prefers the service's now-playing text when a track is prepared, unless that text is
			// the no_track string, and appends the URI of a remote current item. Without a
			// prepared track, the playlist's current item is used if there is one, and an empty
			// result falls back to the app label.
			String shareString = "";
			if (audioService != null && audioService.isPrepared()) {
				final String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareString = getString(R.string.listening_to, new Object[] { trackTitle });
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareString.length() > 0) {
						shareString += " ";
					}
					shareString += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareString = buildTrackText(playlist.getCurrentItem());
			}
			if (shareString.length() == 0) {
				shareString = getString(R.string.listening_to, new Object[] { ResourceUtils.getLabel(this, appLabelRes) });
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareString);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle items report unhandled, so the base class also receives them after the
			// mode is set.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position and current track for the next
		// refreshTrackList.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		super.onPrepareDialog(i, dialog);
		if (i == 2)
		{
			// Fills the info dialog only while showingTrackInfo is set. Each section's heading,
			// divider line and text are shown (0 is VISIBLE) when its text is non-empty and
			// removed (8 is GONE) otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text = trackInfoTitle;
					} else
					{
						// An empty title shows the track_has_no_title string.
						text = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(text);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(0);
					}
					if (line != null)
					{
						line.setVisibility(0);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(0);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(8);
					}
					if (line != null)
					{
						line.setVisibility(8);
					}
					if (valueText != null)
					{
						valueText.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(0);
					}
					if (line != null)
					{
						line.setVisibility(0);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(0);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(8);
					}
					if (line != null)
					{
						line.setVisibility(8);
					}
					if (valueText != null)
					{
						valueText.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(0);
					}
					if (line != null)
					{
						line.setVisibility(0);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoYear);
						valueText.setVisibility(0);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(8);
					}
					if (line != null)
					{
						line.setVisibility(8);
					}
					if (valueText != null)
					{
						valueText.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(0);
					}
					if (line != null)
					{
						line.setVisibility(0);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(0);
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(8);
					}
					if (line != null)
					{
						line.setVisibility(8);
					}
					if (valueText != null)
					{
						valueText.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(0);
					}
					if (line != null)
					{
						line.setVisibility(0);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(0);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out,
							// restoring trackInfoScrollY.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (heading != null)
					{
						heading.setVisibility(8);
					}
					if (line != null)
					{
						line.setVisibility(8);
					}
					if (valueText != null)
					{
						valueText.setVisibility(8);
					}
				}
			}
		} else if (i == 3)
		{
			// Starts the lookup behind the progress dialog. A live stream whose URI isNewBadUrl
			// accepts is queried by MetadataTask; any other live stream shows its info at once
			// with empty metadata.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadUrl(item.uri))
					{
						pendingItem = item;
						MetadataTask metadataTask = new MetadataTask(new TrackLookupCallback(this, item));
						currentTask = metadataTask;
						metadataTask.execute(new String[] {
							item.uri
						});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				final TrackInfoLoadCallback listener = new TrackInfoLoadCallback(this, item);
				// An asset item is read by AssetInfoTask from the playlist's asset folder.
				// Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3", while a null or
				// empty folder opens the URI alone.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					currentTask = assetTask;
					try
					{
						String url = item.uri;
						String folder = playlist != null ? playlist.assetFolder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(path)
						});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the lookup is abandoned and the dialog
						// shows the item's own info.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any other item is queried by StreamMetadataTask from its URI.
				StreamMetadataTask streamTask = new StreamMetadataTask(listener);
				currentTask = streamTask;
				streamTask.execute(new String[] {
					item.uri
				});
				return;
			}
			// Without an item, the user is told that no info could be obtained.
			if (handler != null)
			{
				handler.post(new UnableToGetInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the saved shuffle and repeat modes each time the
		// menu is shown; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null)
		{
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null)
			{
				MenuItem checkedItem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatmode = getRepeatMode();
				int i = R.id.repeat_mode_off;
				switch (repeatmode) {
				case ONE_TRACK:
					i = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					i = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem checkedItem = submenu.findItem(i);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 set sound types 1, 2 and 4 when the first result is a grant. An
	 * empty result array, as for an interrupted request, or a denial sets nothing, and the pending
	 * pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are reloaded on restart only when the playlist is expandable.
		if (playlistExpandable)
		{
			AdManager.reload();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View view;
		// The scroll position is read from the live dialog so the reopened dialog can return to
		// it.
		if (showingTrackInfo && trackInfoView != null)
		{
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with a START intent and BIND_AUTO_CREATE unless it is already bound
	 * or binding, registers the three local receivers and refreshes the controls; with no service
	 * yet, the controls show the no-track state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		if (audioReceiver == null) {
			// Playback broadcasts from the service. The DEFAULT category is added to each filter.
			filter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
			filter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio533105_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also clears serviceStarting, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views also ends the progress runnable at its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch color, and the background then stays as it is. textColor is passed
		// through, where -1 selects the theme color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			// The swatch becomes the background of the controls bar.
			LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearlayout != null)
			{
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * From API 23 on, changing system sounds needs write-settings access, which
	 * Settings.System.canWrite reports; earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasCellularPhone() {
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager counts as having one.
		return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Shows the refresh progress now, or remembers to show it once the menu item exists
	void startRefreshProgress() {
		boolean flag;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			flag = false;
		} else {
			flag = true;
		}
		// progressPending stays true until onCreateOptionsMenu finds the item and calls here
		// again.
		progressPending = flag;
	}

	/**
	 * Clears the action view, which removes the spinner, and also clears any pending request for
	 * one.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar fresh on each call. While the service plays this list the bar is
	 * enabled, and a prepared track sets the bar's maximum to the duration and fills both time
	 * labels, replacing the title only when none is set or it reads no_track. Otherwise every
	 * control returns to the no-track state.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// Example: a duration of 185000 ms and a position of 60000 set max to 185000
					// and progress to 60000, and TimeFormatter formats both values for the labels.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int i = audioService.getCurrentPosition();
					if (i != -1)
					{
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.format(i));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					i = audioService.getDuration();
					if (i != -1)
					{
						setTotalTimeText(TimeFormatter.format(i));
					} else
					{
						setTotalTimeText("0:00");
					}
					// The progress runnable is started only while playing and keeps itself going
					// from there.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this list; the
						// label follows the drag whenever a service is bound.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar)
					{
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				// The whole list is redrawn after the reset.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the playlist in the recycler, creating the adapter on the first call and swapping its
	 * list on later ones, scrolls to the saved "listIndex", and then handles a pending automatic
	 * start.
	 */
	void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533105));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			int listIndex = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a playlist or a bound service, the pending autoplay is kept for
		// onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). If the service is paused on this same playlist, the paused
				// session is left alone. autoPlayTrack is cleared below whether or not the track
				// was started.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				// With no autoplay index and no first-track request, there is nothing to start.
				if (!playFirstPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Receives the set-sound service's success and error broadcasts; it reads the action and does
	 * nothing further.
	 */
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
	 * Handles the playlist manager's results. A loaded or expanded list replaces the shown one
	 * with the saved modes applied, is synced to the service and is displayed; a list that could
	 * not be loaded is rebuilt by expandPlaylist. PLAYLIST_SAVED leads to no action, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// updateService is true when the service has no playlist, or one that matches the
				// list about to be replaced. Only then is the freshly loaded list pushed to the
				// service below. A service playing some other list is left as it is.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio533105.this.playlist)) {
					updateService = false;
				}
				// The modes are read from preferences before the swap, so the loaded file does not
				// change them.
				RepeatMode repeatmode1 = getRepeatMode();
				ShuffleMode shufflemode1 = getShuffleMode();
				Playlist loadedPlaylist = Audio533105_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio533105.this.playlist = loadedPlaylist;
					Audio533105.this.playlist.repeatMode = repeatmode1;
					Audio533105.this.playlist.shuffleMode = shufflemode1;
					syncServicePlaylist(Audio533105.this.playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back at once through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(Audio533105.this.playlist);
						audioService.activePlayerType = 0;
					}
					updatePlaybackUi();
					// Starts blinking, as in onServiceConnected, when the service sits paused on
					// this list.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio533105.this.playlist)) {
					updateService = false;
				}
				RepeatMode repeatmode = getRepeatMode();
				ShuffleMode shufflemode = getShuffleMode();
				Playlist expandedPlaylist = Audio533105_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio533105.this.playlist = expandedPlaylist;
					Audio533105.this.playlist.repeatMode = repeatmode;
					Audio533105.this.playlist.shuffleMode = shufflemode;
					syncServicePlaylist(Audio533105.this.playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// updateService was computed against the list held before this broadcast, so
					// this check follows the same rule as the loaded case.
					if (updateService) {
						audioService.setPlaylist(Audio533105.this.playlist);
						audioService.activePlayerType = 0;
					}
				}
				// The spinner stops whether or not an expanded list was delivered.
				stopRefreshProgress();
			} else if (!"com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.norterio.anittaatencion.Audio533105.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws for a status name that is not a constant.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects service broadcasts in the controls, but only while the service plays this
	 * activity's playlist; broadcasts about any other list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(s)) {
				s = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
				intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; valueOf throws for null or any other
				// text.
				switch (AudioService.PlaybackState.valueOf(s)) {
				// Preparing shows the pause button and resets the position and label before the
				// track starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears the title unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				// Playing refreshes everything through updatePlaybackUi, which also restarts the
				// progress runnable.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused shows the play button and blinks the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}
				// Each state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(s)) {
				if (seekBar != null) {
					// Without the extra, the position is 0.
					int position = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				String nowPlayingText = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and a title other
				// than no_track is shown, the title is cleared instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
			} else if (!"com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(s)
					&& "com.norterio.anittaatencion.broadcast.ERROR".equals(s)) {
				// An error message replaces the title; TRACK_CHANGED matches no branch and changes
				// nothing.
				s = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitleText(s);
				}
			}
		}
	}
}
