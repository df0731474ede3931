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
 * Implements the button click listener for the control bar and both listener interfaces of
 * PlaylistAdapter. That is why the adapter is created with this activity passed three times, and
 * why row taps and long-press menus come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio533093 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. onCreateItemContextMenu adds entries with one of these as the group
     * and the track position as the item id, and onContextItemSelected switches on the group to
     * pick the action and reads the position back from the item id. All values must stay distinct
     * because they share that one switch.
     */
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_FORGET_CACHE_STATE = 13;
    private static final int ACTION_GOTO_TRACK = 14;
    private static final int ACTION_START_STREAMING = 15;
    private static final int ACTION_PAUSE_TRACK = 16;
    private static final int ACTION_STOP_TRACK = 17;
    private static final int ACTION_RESET_POSITION = 18;
    private static final int ACTION_DELETE_DOWNLOADED_FILE = 19;
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    /**
     * Activity-result code for the system "modify system settings" screen. onActivityResult
     * compares against it, so it must differ from the three permission request codes below, which
     * arrive through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Passed to requestPermissions and kept in pendingRequestCode; setTrackAsSound and
     * onRequestPermissionsResult each map these three codes to a RingtoneManager sound type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog and
     * runs onPrepareDialog on every show, which is where the track-info fetch starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so recreation keeps
     * the track-info dialog contents, a pending fetch, the title text and the refresh-menu state.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * Path given to every PlaylistExpander built here, both for the playlist built from resources
     * and for the one sent out to be expanded.
     */
    private static final String PLAYLIST_ID = "Audio533093/playlist_974013_245788_533093";
    /**
     * Name of the saved-playlist file. The same name goes into the load, save and expand requests
     * and into the download-and-play load intent, so all of them use one file.
     */
    private static final String DESCRIPTIONS_FILENAME = "Audio533093_playlist.json";
    /**
     * The cache connection selects this file in the cache service and then merges the backup file
     * into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BACKUP_FILENAME = "Audio533093_cache.dat";
    /**
     * Named preferences file that holds only the shuffle and repeat mode names; the scroll
     * position, player state and current track go to the activity's own getPreferences file
     * instead.
     */
    private static final String PREF_FILE_NAME = "com.norterio.anittaatencion.AudioActivity";
    /**
     * Values under these two keys are enum names, read back with valueOf in getShuffleMode and
     * getRepeatMode.
     */
    private static final String KEY_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's private preferences written by savePlaylistState; KEY_VISIBLE_INDEX
     * is read again by refreshPlaylistView to restore the scroll position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_VISIBLE_INDEX = "listIndex";
    /**
     * One checker shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // UI components
    private int toolbarColor;
    // Options menu
    private MenuItem refreshItem;
    /**
     * Copy of the text last passed to setTrackTitle, kept even when the title view cannot be
     * found. Several paths compare it with the no_track string to decide whether a real title is
     * already shown, and it is saved and restored with the instance state.
     */
    private String statusText;
    // Services
    private AudioService audioService;
    /**
     * Registered on the local broadcast manager in onStart only when null, then unregistered and
     * set back to null in onStop, so each start/stop pair registers it once. The audioService
     * field above holds the bound service instance set by audioConnection.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound cache service, or null; callers that need it fall back to starting AudioCacheService
     * with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheRequest cacheSession;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // Track info
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog. applyTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel.
     * While it is true, onSaveInstanceState stores the dialog's scroll offset and onCreate
     * requests the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * cleared by showTrackInfo or a cancel, and parcelled into the saved state so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewFailedUrl; a live stream whose uri equals it is shown with empty
     * metadata and not queried again. Declared volatile and restored from the saved state.
     */
    volatile String lastBadHtml;
    /**
     * playlistView and layoutManager are set in onCreate, and code that runs after it calls
     * playlistView.getAdapter() without checking playlistView for null.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when startRefreshAnimation runs before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts the animation once the item exists. Saved with the instance
     * state.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist the playlist manager must expand; it also
     * makes onStop save the playlist and onRestart reload ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist
     */
    private Playlist playlist;
    /**
     * The seek bar
     */
    private SeekBar seekBar;
    /**
     * Indicator that shows the current track time on the UI
     */
    private TextView currentTimeView;
    /**
     * Indicator that shows total track time on the UI
     */
    private TextView totalTimeView;
    /**
     * Indicator that shows track title on the UI
     */
    private TextView trackTitleView;
    /**
     * Button to play
     */
    private ImageButton mediaPlayButton;
    /**
     * Button to pause
     */
    private ImageButton playPauseButton;
    /**
     * -1 until onCreate resolves it; the resolved label becomes the fallback share text when a
     * track provides none.
     */
    int appLabelRes = -1;
    /**
     * These two fields remember a ringtone, notification or alarm request across the permission
     * dialogs and the settings screen. -1 in both means nothing is pending, and each path that
     * ends the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The player type, read from the preferences in {@link #onStart}.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another toast.
     */
    private Toast toast = null;
    /**
     * The highlight color for the service indicator. Set in {@link #onCreate} in calls to {@link #applyThemeColors}.
     *
     * @see #inactiveColor
     */
    private int highlightColor = 0xdfffffff;

    /**
     * The inactive color for the service indicator. Set in {@link #onCreate} in calls to {@link #applyThemeColors}.
     *
     * @see #highlightColor
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and stays set until onStop unbinds. onStart
     * and playTrackAt check the pair so that a second bind is not issued while the first is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and the handling of the matching selections
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls only the share item of the options menu, not the per-track share entry.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current-time label; each tick toggles it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread; the metadata callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent.
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service, handles it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when the bind completes. It takes the service instance from the binder, shows the
        // service's state, then reconciles the playlists and performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder must be this app's ServiceBinder, which holds the service in serviceRef;
            // the null checks below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Done before the playlist reconciliation, so the controls already reflect the service
            // even when it is playing another playlist.
            updatePlayerControls();

            // A paused track from this playlist is shown by blinking the current-time label.
            if (audioService != null && isPlayingLocalPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Update title blinking
                startTitleBlink();
            }
            // There are three cases. If the service has a non-empty playlist equal to this one,
            // the activity adopts the service's instance so both share one object. If it has a
            // different non-empty playlist, that playlist is left alone. If it has none or an
            // empty one, it is handed this playlist. Without a local playlist nothing happens here
            // and pending auto-play waits for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Because both now refer to the same object, index and player-state
                        // changes made by the service show up in this screen's list without
                        // copying.
                        playlist = servicePlaylist;
                        // Every hand-over in this class pairs activePlayerType = 0 with refreshing
                        // the casting flag, and isCasting keeps that flag false.
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(isCasting());
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(isCasting());
                }
                // Have the service play the current track if the user clicked on a track
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent takes priority over
                    // autoPlayFirst. Both flags are cleared so that playback starts only once.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even without a playlist, since the mode indicators read the preferences first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, so code
            // that tests audioService alone can still reach the old instance.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service: it stores the instance and prepares the service's data
     * file before any cache action uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Uses the same binder convention as audioConnection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Select the default cache file
            cacheService.selectFile(CACHE_FILENAME);
            // Merge in the backup file (if any)
            cacheService.mergeFromCache(CACHE_BACKUP_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    /**
     * Tick action of the Blinker started by startTitleBlink while a track is paused. It flips the
     * current-time label between visible and invisible using blinkOn, and does nothing until the
     * label has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Toggle the current time between visible and invisible
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service for the playback position once a second while it plays. It reposts itself
     * only when isPlaying is true, so the loop ends on its own when playback stops, and
     * updatePlayerControls must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Keep polling for the track position while playing so that we can update the progress indicator
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // The raw position goes to the seek bar first; a position of -1 only changes the label
            // text to 0:00.
            int seekPosition = audioService.getCurrentPosition();
            seekBar.setProgress(seekPosition);
            if (seekPosition != -1) {
                String timeText = TimeFormatter.format(seekPosition);
                setCurrentTimeText(timeText);
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Casting is not offered on this screen, so each hand-over turns it off in the service.
     */
    private static boolean isCasting() {
        return false;
    }

    /**
     * Set the total track time text
     *
     * @param timeText the text to display
     */
    private void setTotalTimeText(String timeText) {
        // Looks the label up lazily and caches it; a layout without the label makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and the index is
     * valid, that the track is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failure shows a toast and returns. On success SetRingtoneService receives
     * the item, the asset folder and the RingtoneManager type. type must be one of the three sound
     * types, because the error toasts look it up through getSoundTypeLabel.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index leaves item null and ends in the could-not-get-selected-item toast
        // below.
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The service is started rather than bound; SetRingtoneReceiver listens for its
            // RINGTONE_SET and ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in the
     * activity's private preferences. It is called from onPause and before a manual refresh so
     * that refreshPlaylistView can scroll back.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int topVisible;
        topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list, so 0 is stored instead.
        if (topVisible == -1) {
            topVisible = 0;
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(KEY_VISIBLE_INDEX, topVisible);
        if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
            int trackIndex = playlist.getCurrentIndex();
            editor.putInt(KEY_CURRENT_TRACK, trackIndex);
        }
        // commit writes synchronously, so the values are stored before the activity moves on.
        editor.commit();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode saved by setRepeatMode, or OFF by default. Because the lookup
     * supplies a default, the playlist and service fallbacks below are reached only when no
     * preferences object is returned. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // This allows user setting to override app setting
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(KEY_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // This allows user setting to override app setting
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(KEY_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL and any other non-shuffle mode reset the icon and tint it with inactiveColor;
     * SHUFFLE only switches the tint to highlightColor and keeps the current icon. Returns quietly
     * when the layout has no shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            case SHUFFLE: {
                shuffleImageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            default: {
                shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            break;
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the
     * indicator and the preferences file, and finally shows toastMsg if it is non-empty. Choosing
     * SHUFFLE reshuffles the local playlist each time, even if it is already shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Also have the service use the same shuffle mode
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order differs from the local one.
        // When onServiceConnected has made both fields refer to the same object, the local shuffle
        // above has already reordered it, so it is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored by enum name so getShuffleMode can read it back with valueOf; the stored choice
        // then overrides the playlist's own mode whenever a playlist is built or loaded.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString(KEY_PLAYLIST_SHUFFLE_MODE, modeName);
                editor.commit();
            }
        }
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Chooses the icon and tint for the repeat mode: OFF uses the plain repeat icon in
     * inactiveColor, ALL_TRACKS the plain icon in highlightColor, and ONE_TRACK the repeat-one
     * icon in highlightColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageButton == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            case ALL_TRACKS: {
                repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This SRC_IN filter replaces the primary-colour filter set on the line before, so
                // the icon ends up in highlightColor.
                repeatImageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            case ONE_TRACK: {
                repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            default: {
                repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            break;
        }
    }

    /**
     * The service gets the mode whether or not it is playing this playlist, and the local playlist
     * gets it too. The indicator, the preferences file and the optional toast follow, as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Also have the playlist use the same repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString(KEY_PLAYLIST_REPEAT_MODE, modeName);
                editor.commit();
            }
        }
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes; called when the service connects and after
     * each new playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or a tap outside calls cancelListener instead, so callers clear their pending
     * state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the share sentence for one track: the title, followed by the subtitle, episode index
     * and episode count in parentheses (each only when non-empty), then the uri for remote items.
     * For example, title "Song" with no subtitle, index "3" and count "10" gives "Song (3, 10)";
     * with subtitle "Live" it gives "Song (Live, 3, 10)". A track without a title falls back to
     * its uri. The result is always formatted through the listening_to string, even when the track
     * name is empty.
     */
    private String getShareText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String subtitleText = item.subtitle;
                String episodeIndexText = item.episodeIndex;
                String episodeCountText = item.episodeCount;
                // All of these are optional
                boolean hasSubtitle = false;
                if (subtitleText != null) {
                    if (subtitleText.length() > 0) {
                        hasSubtitle = true;
                    }
                }
                boolean hasIndex = false;
                if (episodeIndexText != null) {
                    if (episodeIndexText.length() > 0) {
                        hasIndex = true;
                    }
                }
                boolean hasTotal = false;
                if (episodeCountText != null) {
                    if (episodeCountText.length() > 0) {
                        hasTotal = true;
                    }
                }
                if (hasSubtitle || hasIndex || hasTotal) {
                    trackName = item.title + " (";
                    if (hasSubtitle) {
                        trackName += subtitleText;
                        if (hasIndex) {
                            trackName += ", " + episodeIndexText;
                        }
                        if (hasTotal) {
                            trackName += ", " + episodeCountText;
                        }
                    } else {
                        if (hasIndex) {
                            trackName += episodeIndexText;
                            if (hasTotal) {
                                trackName += ", " + episodeCountText;
                            }
                        } else if (hasTotal) {
                            trackName += episodeCountText;
                        }
                    }
                    trackName += ")";
                } else {
                    trackName = item.title;
                }
                // Remote items also share their address
                if (item.isRemote()) {
                    // For a remote track titled "Song" whose uri is U, the name becomes "Song U".
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackName = item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Second stage of setting a track as a sound, reached once writing settings is allowed; this
     * stage makes sure storage write permission is granted. The request and track are recorded
     * first so the permission callbacks can resume them. With the permission already granted the
     * service starts at once; otherwise the method either shows the rationale dialog and requests
     * on OK, or requests directly, and onRequestPermissionsResult finishes the job.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Setting a ringtone, alarm or notification sound requires WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they accept.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // pendingRequestCode still holds the requestCode recorded
                                    // above, so onRequestPermissionsResult sees the same code it
                                    // would get from the direct request below.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes
                                        ActivityCompat.requestPermissions(Audio533093.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // No
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // A requestCode other than the three sound codes starts nothing but still clears the
        // pending state.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is finished here, so nothing is left pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First stage on devices that do not let the app write system settings. After the user
     * accepts, the system's manage-write-settings page for this package opens. onActivityResult
     * resumes the pending request if the user comes back with the permission granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" data uri makes the settings screen open on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // No
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on devices
     * without a cellular radio, makes this false, which hides or blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False while the cache service is unbound or the path is empty. Otherwise the cache service
     * maps the path to a local file, and the file's existence decides the answer.
     */
    private boolean isFileCached(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Makes the service use localPlaylist while keeping its place in it. If the service already
     * has a playlist that neither matches the playlist field nor isSameAs localPlaylist, nothing
     * changes, so a different playlist the service is playing is left alone. For the same
     * playlist, the service's current track is located in localPlaylist and selected there, the
     * service's playback state is copied over, and localPlaylist replaces the service's playlist.
     */
    private void syncPlaylistWithService(Playlist localPlaylist) {
        if (audioService == null) {
            return;
        }
        if (localPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // The matches check uses the playlist field, not the parameter; both callers pass that
            // field, so the two are the same object.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSameAs(localPlaylist)) {
                    return;
                }
                // Select the track that is currently playing
                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when it points at the item the service
                // reports as current. Otherwise that item is looked up in localPlaylist, first as
                // an item and then by uri. For example, if the service index is -1 but it is
                // playing an item found at position 2 of localPlaylist, position 2 is selected.
                if (currentTrackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceTrackItem = audioService.getCurrentItem();
                    if (serviceTrackItem != null) {
                        currentTrackIndex = localPlaylist.indexOf(serviceTrackItem);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = localPlaylist.indexOf(serviceTrackItem.uri);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }
                // An index that stays -1 or falls outside localPlaylist leaves its current index
                // unchanged.
                if (localPlaylist.isValidIndex(currentTrackIndex)) {
                    localPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }
            // Set the local playlist's player state to the service's player state
            localPlaylist.playerState = audioService.getPlaybackState();
        }
        // Also reached when the service has no playlist yet, which simply hands localPlaylist
        // over.
        audioService.setPlaylist(localPlaylist);
        audioService.activePlayerType = 0;
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * "Local" means the service's playlist isSameAs this screen's playlist. Most control updates
     * and broadcasts are skipped when this is false, because the service is then playing something
     * else.
     */
    private boolean isPlayingLocalPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Resets the seek bar and the current-time label to the start, looking the bar up again if
     * onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when enable is true
     * and the service is playing this screen's playlist, so passing true while another playlist
     * plays still shows play.
     */
    private void updatePlayPauseButtons(boolean enable) {
        boolean showPause = enable && isPlayingLocalPlaylist();
        if (mediaPlayButton == null) {
            mediaPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mediaPlayButton != null) {
            if (showPause) {
                mediaPlayButton.setVisibility(View.GONE);
            } else {
                mediaPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (playPauseButton == null) {
            playPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (playPauseButton != null) {
            if (showPause) {
                playPauseButton.setVisibility(View.VISIBLE);
            } else {
                playPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the pause blink; stopTitleBlink ends it.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink only once the label exists, and forces the label visible so that a stop
     * during a hidden phase does not leave the time hidden.
     */
    void stopTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and swapping the
     * playlist afterwards, scrolls back to the row saved by savePlaylistState, and then handles
     * pending auto-play. A requested track starts only when the service is stopped, or paused on
     * another playlist; a service paused on this playlist keeps its track. autoPlayTrack is used
     * up either way, and autoPlayFirst follows the same rule. Without a playlist or a service,
     * both requests stay pending for onServiceConnected.
     */
    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533093));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Row 0 is used when no scroll position has been saved yet.
        int topVisible;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            topVisible = pref.getInt(KEY_VISIBLE_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisible);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingLocalTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingLocalTrack)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no autoPlayFirst there is nothing to start; the early
                // return skips resetting autoPlayFirst, which is already false.
                if (!autoPlayFirst) {
                    return;
                }
                // Only start the audio automatically if the service is not already on the current track
                boolean playingLocalTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingLocalTrack)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to DESCRIPTIONS_FILENAME. The
     * playlist object is passed through the manager's static setter rather than the intent, so it
     * is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533093.PlaylistManager.action.SAVE",
                null,
                this,
                Audio533093_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", DESCRIPTIONS_FILENAME);
        Audio533093_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a fresh expansion. A playlist shell with the current path, modes and id is handed
     * to the manager, and the intent names the four resource arrays that describe the tracks and
     * asks for a save after expanding. PlaylistManagerReceiver stops the refresh animation started
     * here on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533093.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio533093_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio533093_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533093_track_files);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533093_track_titles);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533093_track_descriptions);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533093_track_types);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", DESCRIPTIONS_FILENAME);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText before the view lookup, so the saved state keeps the title
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Show current time
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Puts the progress action view on the refresh item. If the menu has not been created yet,
     * refreshPending makes onCreateOptionsMenu start the animation later.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the progress view and clears any pending start, so a refresh that finished before
     * the menu existed never animates.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Refreshes the whole control bar from the service. The seek bar is looked up on each call
     * because onStop clears it. When no service is bound, or the service plays another playlist,
     * everything is reset to the no-track state and the list is redrawn. Otherwise, once the
     * player is prepared, the bar range and labels come from the service, the title is filled in
     * unless one is already shown, and progressUpdater is started while playback runs.
     */
    private void updatePlayerControls() {
        // Deactivate the controls if there is no service object
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingLocalPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The list is redrawn so its rows reflect that nothing from this playlist is playing.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Show the total track duration
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when the title view has not
            // been looked up since playTrackAt cleared it, no title is known, or the title still
            // reads no_track. A title set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 is shown as 0:00; the duration below follows the same rule.
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String timeText = TimeFormatter.format(seekPosition);
                setCurrentTimeText(timeText);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                String timeText = TimeFormatter.format(totalTime);
                setTotalTimeText(timeText);
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the once-a-second poll; progressUpdater reposts itself only while the service
            // keeps playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Listen to the user changing the track seek position
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags made by the user move the service's position, and only when it is playing
            // this playlist; the time label follows the thumb whenever a service is bound.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only respond to user interaction
                if (fromUser) {
                    // Ask the audio service to change its current position
                    if (audioService != null) {
                        if (isPlayingLocalPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeText = TimeFormatter.format(progress);
                        setCurrentTimeText(timeText);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // isPlaying decides the button, so a prepared but paused track shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Derives the two control colours. A toolbarColor of -1 means use the text colour of the
     * toolbar theme; if that theme cannot be resolved, highlightColor keeps its previous value.
     * inactiveColor starts as highlightColor and is derived from it through the toolbar theme when
     * one exists. All buttons and labels are then re-tinted, and shuffle and repeat go back to
     * inactiveColor until updateModeIndicators runs.
     */
    private void applyThemeColors(int toolbarColor) {
        // -1 means the color is taken from the current toolbar theme
        if (toolbarColor == -1) {
            int activityTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (activityTheme != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activityTheme));
            }
        } else {
            highlightColor = toolbarColor;
        }
        inactiveColor = highlightColor;
        int activityTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (activityTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, activityTheme), highlightColor);
        }
        // Reset the controls to high-light
        ImageView playImageButton = (ImageView) findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Reset the indicators to high-light
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(highlightColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(highlightColor);
        }
        ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageButton = (ImageView) findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Reset the indicators to inactive color
        ImageView shuffleImageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(highlightColor);
        }
    }

    /**
     * Selects trackIndex in the local playlist, then asks the service to play it. The item comes
     * from the adapter, so the index must be a row of the shown list; without an item or a
     * service, only the selection moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);
            // The action name and class come from the service instance, so the intent reaches the
            // running service together with the track index.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);
            // trackTitleView is cleared right after this start, which makes the next
            // updatePlayerControls replace the old title with the new track's now-playing text.
            startService(intent);
            // Reset the track title
            trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind;
            // onServiceConnected then refreshes the controls, and serviceBinding keeps onStart
            // from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Final step of a track-info request, called by the metadata listeners and by onPrepareDialog.
     * The task and pending item are cleared at once, and the dialog work is posted to handler so
     * it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog drops the progress dialog, so its next showDialog creates a fresh
                // one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                applyTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewFailedUrl(item.uri);
            }
        });
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewFailedUrl(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the dialog fields. Real metadata (anything other than the shared TrackMetadata.empty()
     * instance) adds the song title after the track title with a blank line between, and builds a
     * status block of online or offline, current and unique listeners, peak, maximum and bitrate,
     * one per line. Without metadata only the title is kept and the status block is empty. Artist,
     * album and year are cleared in both cases, and the description comes from the item.
     */
    private void applyTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            String songTitle = metadata.getSongTitle();
            // getSongTitle must not return null here, since its length is read.
            if (songTitle.length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status reads as online.
            String statusText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusText += lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            statusText += lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            statusText += lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            statusText += lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = statusText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The analytics title is the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533093_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names for up navigation come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs when the user comes back from the manage-write-settings page. With the permission
     * granted and a request pending, setTrackAsSound resumes it and may still ask for storage
     * permission; without the grant, the request is dropped. Every result is also passed to the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // The user returns here from the system's "modify system settings" screen
            boolean settingGranted = canWriteSettings();
            if (settingGranted) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request made by setTrackAsSound, using the track index saved
     * in pendingTrackIndex. An empty grantResults array means the request was interrupted. Other
     * request codes go to the base class, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_CODE_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clean-up
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the buttons wired up in onCreate. Play hands this playlist to the service and plays
     * its current index, or 0 without a playlist; pause and stop go straight to the service.
     * Previous and next go to the service only when it is playing this playlist; otherwise they
     * just move the local selection and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Handle all of the buttons registered by this activity
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.activePlayerType = 0;
                // getCurrentIndex can be -1 when nothing is selected, and that value is sent as
                // is.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // The service's previous action is used only when the service is playing this
            // playlist, so pressing previous does not disturb another playlist that is playing.
            if (isPlayingLocalPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingLocalPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastMsg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
            } else {
                String toastMsg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toastMsg = null;
            // A repeat mode outside these three leaves the mode unchanged.
            switch (repeatMode) {
                case OFF: {
                    toastMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
                }
                break;
                case ONE_TRACK: {
                    toastMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
                }
                break;
                case ALL_TRACKS: {
                    toastMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
                }
                break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tapped row
     * starts playing.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        int selectedIndex = pos;
        // Start playing the selected item
        playTrackAt(selectedIndex);

        String eventName = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses an ACTION_* group and the row
     * position as item id, which is how onContextItemSelected finds the track. The info entry
     * needs a non-null item, the ringtone entry also needs telephony, and the other entries depend
     * only on their enabled flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // Setting the ringtone on devices without telephony is not allowed
                    boolean canUse = hasTelephony();
                    if (canUse) {
                        menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(ACTION_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ACTION_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the track index; an id of
     * -1 and unknown groups go to the base class. Handled choices return true, and
     * download-and-play returns early once its download is queued.
     */
    @Override
    public boolean onContextItemSelected(MenuItem inputItem) {
        int index = inputItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(inputItem);
        }
        switch (inputItem.getGroupId()) {
            // Only records the track and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case ACTION_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        boolean isLiveStream = trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case ACTION_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound has two stages: canWriteSettings first, passed directly or
                    // through the settings screen, then the storage permission inside
                    // setTrackAsSound.
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setTrackAsSound(REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setTrackAsSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case ACTION_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setTrackAsSound(REQUEST_CODE_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case ACTION_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String shareText = getShareText(trackItem);
                            // getShareText wraps the name in the listening_to string, so this
                            // app-label fallback applies only when that formatted result is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case ACTION_DELETE_DOWNLOADED_FILE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Delete a download file
                        if (cacheService != null) {
                            // A bound cache service is called directly; otherwise the DELETE
                            // intent starts the cache service to do the same.
                            cacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Needs a bound cache service; without one nothing happens.
            case ACTION_FORGET_CACHE_STATE:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // If the track is the service's current track in this playlist, playback jumps to 0
            // and the cached progress is reset too. Otherwise only the cached progress is reset,
            // which needs a bound cache service. The list is redrawn only when something changed.
            case ACTION_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Pause and stop apply only to the row that is the current track of the playlist the
            // service is playing; other rows are ignored.
            case ACTION_PAUSE_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case ACTION_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Queues a download that starts playback when it finishes. The play intent names the
            // track, the player type, the playlist id, the manager's action prefix, the title if
            // there is one, and a PendingIntent that reloads the saved playlist file. It is then
            // wrapped in a PendingIntent and handed to the cache service.
            case ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Don't support caching live streams
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from being matched with
                        // earlier ones, since PendingIntent.getService returns an existing one for
                        // the same request code and an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        // Intent that starts playing the track once it has been downloaded
                        Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533093_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533093_PlaylistManager.createLoadIntent(this, DESCRIPTIONS_FILENAME);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                                intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when no autoplay PendingIntent could be created.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            // Same checks as download-and-play, but nothing is played afterwards.
            case ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Don't support caching live streams
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Don't start playing automatically
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Both entries play from the chosen row through playTrackAt.
            case ACTION_START_STREAMING:
            case ACTION_GOTO_TRACK: {
                // Start play from the selected item
                playTrackAt(index);

                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            break;
            default:
                return super.onContextItemSelected(inputItem);
        }
        return true;
    }

    /**
     * Wires up the control bar, sets up the list, restores saved state, reads the auto-play
     * request and starts getting a playlist. When the manager is not already loading, an
     * expandable playlist is requested from the saved file and a plain one is built at once from
     * resources. When it is loading, as after a rotation, the running request is left to finish
     * and only the refresh animation is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen and its services talk through local broadcasts; onStart registers the
        // receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533093_activity_title);
        // Connect up the music control buttons to this activity (which implements View.onClickListener)
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub before the button lookups below, because
        // those buttons live in the inflated layout. setInflatedId(NO_ID) leaves the inflated root
        // with the id from its own layout.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (mediaPlayButton == null) {
            mediaPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mediaPlayButton != null) {
            mediaPlayButton.setOnClickListener(this);
        }
        if (playPauseButton == null) {
            playPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(this);
        }
        ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setOnClickListener(this);
        }
        ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setOnClickListener(this);
        }
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
        }
        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
        }
        // The list has a fixed size and a vertical linear layout; layoutManager is kept for saving
        // and restoring the scroll position.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = ResourceUtils.getDefaultValue(this);
        }

        // True when a track-info fetch was under way before recreation.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // Restores the title text before the service reports anything; updatePlayerControls
            // later replaces it only under the rules it applies to statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Check to see if the Activity was called for the purpose of auto-starting a particular track
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so first-track auto-play is off for this screen.
        autoPlayFirst = false;
        // isLoading prevents a second load while one started by an earlier instance is still
        // running.
        if (!Audio533093_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533093_track_types, R.array.Audio533093_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Saved playlists are used for up to 24 hours
                long ageMillis = 86400000;

                // Saved playlists up to a day old are accepted; if the track-info dialog was
                // showing or fetching, a maximum age of 0 is sent instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    ageMillis = 0;
                }
                Intent descriptionsIntent = new Intent("com.norterio.anittaatencion.Audio533093.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio533093_PlaylistManager.class);
                descriptionsIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", DESCRIPTIONS_FILENAME);
                descriptionsIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
                startService(descriptionsIntent);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.loadFromResources(this,
                        R.array.Audio533093_track_files,
                        R.array.Audio533093_track_titles,
                        R.array.Audio533093_track_descriptions,
                        R.array.Audio533093_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load, expandability is recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533093_track_types, R.array.Audio533093_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio533093_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.update();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme-derived colours come first; onToolbarSwatchReady may override them with the
        // toolbar palette.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the audio service unless a bind is already done or pending, registers each of the
     * three local receivers once, and refreshes the controls, which stay in the no-track state
     * until the bind completes. playerType is read again on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // This START intent with player type 0 is used only for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Saves the scroll position and the current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track-info fields, the refresh state and the title. pendingTrackItem is written
     * only while a fetch is running, so a restored null means no fetch was under way. The scroll
     * offset is read from the dialog's scroll view only while the dialog is shown; otherwise it is
     * not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(EXTRA_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds, unregisters all three receivers, drops the cached views so they are
     * looked up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable) {
            if (!Audio533093_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and the blink, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        // Stop the metadata task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Ads are reloaded only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reload();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.update();
    }

    /**
     * A swatchColor of -1 means no palette colour, so only the text colour is applied; a textColor
     * of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the share action permanently when shareActionEnabled is set and removes it otherwise.
     * The refresh item is kept only when the playlist can be refreshed, and an animation requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle items are applied and then still passed to the base class;
     * repeat items need a playlist and otherwise also go to the base class. The result is true
     * when the item was handled here or by the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem inputItem) {
        // Handle item selection
        boolean handled = true;
        switch (inputItem.getItemId()) {
            // The share text comes from the service's now-playing text, plus the uri of a remote
            // item, when the service is prepared; otherwise from the local current track; and
            // failing both, from the app label.
            case R.id.share: {
                String shareText = "";
                // The service is used whenever it is prepared, even if it is playing another
                // playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += trackItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(inputItem)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the stored modes. Any mode
     * other than SEQUENTIAL ticks shuffle on, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS ticks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the menu state
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates each of the two managed dialogs once; onPrepareDialog fills their contents each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog; when no
                // task is running, the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For DIALOG_GETTING_TRACK_INFO this starts the fetch for pendingTrackItem along one of four
     * routes: no item, live stream, bundled asset, or any other uri. For DIALOG_TRACK_INFO it
     * copies the stored fields into the inflated view and hides each section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                // Nothing to fetch, as when the dialog returns without a pending item. The removal and
                // the failure toast are posted so they happen after this preparation has finished.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Audio533093_UnableToGetTrackInfoRunnable(this));
                    }
                    return;
                }
                // A live stream is queried only when its uri differs from lastBadHtml. A
                // matching uri goes straight to the dialog with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (isNewFailedUrl(trackItem.uri)) {
                        // Fetch the stream metadata
                        pendingTrackItem = trackItem;
                        // Live streams use MetadataTask with a listener of their own that receives
                        // the track item.
                        MetadataTask metadataTask = new MetadataTask(new Audio533093_StreamInfoListener(this, trackItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                OnMetadataAvailableListener metadataListener = new OnMetadataAvailableListener() {
                    @Override
                    public void onMetadataAvailable(TrackMetadata metadata) {
                        showTrackInfo(trackItem, metadata);
                    }
                };
                // Bundled asset tracks are read through an AssetFileDescriptor; every other uri
                // goes to StreamMetadataTask.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = trackItem.uri;
                        String folderName = playlist != null ? playlist.assetFolder : null;
                        // The playlist's asset folder is prefixed when set, so uri "a.mp3" in
                        // folder "audio" opens "audio/a.mp3".
                        if (folderName != null && !"".equals(folderName)) {
                            // Insert the assets subfolder relative to the assets root
                            filename = folderName + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An asset that cannot be opened still shows the dialog, with empty
                        // metadata.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
            }
            break;

            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is true; showTrackInfo sets it before calling
                // showDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String titleText = getString(R.string.track_has_no_title);
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    titleText = trackInfoTitle;
                                }
                            }
                            titleTextView.setText(titleText);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // applyTrackInfo sets artist, album and year to empty strings, so these
                        // three sections are hidden after it.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The saved offset is applied in a posted runnable so that it runs
                                // after the dialog has laid out its text.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore the saved scroll position
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist track with the
     * files on disk and with the audio service. The activity field must be set before execute.
     * doInBackground reads the activity's fields on a worker thread and returns whether any state
     * changed; onPostExecute then redraws the list on the main thread unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533093 activity;

        /**
         * Updates the cache state of the playlist items from the files found in the cache
         * and from the audio service's current track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean stateUpdated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, the comparison item is
                    // AudioItem.empty(), a placeholder rather than the service's track.
                    boolean playingLocalTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = playingLocalTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean isCurrentTrack = item.isSameAs(audioItem);
                        // Only tracks that the cache service reports as downloaded are checked
                        // against the disk. An entry marked cached whose file is gone, or whose
                        // file is present while caching is turned off, has its downloaded flag
                        // cleared.
                        if (activity.cacheService.isDownloaded(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            if (cacheItem.cached) {
                                boolean downloaded = cachingEnabled && activity.isFileCached(cacheItem.filePath);
                                if (!downloaded) {
                                    activity.cacheService.setDownloaded(filename, false);
                                    stateUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry whose file exists is marked downloaded; a
                                // missing file resets its state to NONE.
                                boolean downloaded = cachingEnabled && activity.isFileCached(cacheItem.filePath);
                                if (downloaded) {
                                    activity.cacheService.setDownloaded(filename, true);
                                } else {
                                    // The downloaded file is no longer there
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                stateUpdated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks restart their download when downloading is allowed.
                            // PLAYING or STREAMING marks left on tracks that are no longer the
                            // service's current local track become STOPPED.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                if (!playingLocalTrack || !isCurrentTrack) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    stateUpdated = true;
                                }
                            }
                        }
                        // Mirror the audio service's state on the current track
                        if (playingLocalTrack && isCurrentTrack) {
                            // The current track's state follows the service: playing from a stream
                            // gives STREAMING, other playback gives PLAYING, and paused gives
                            // PAUSED. When the service is neither playing nor paused, the state is
                            // left as it was.
                            CacheItem.CacheState trackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    trackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    trackState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                trackState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(filename, trackState);
                            stateUpdated = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled with
                    // the files; playback states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (activity.cacheService.isDownloaded(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            if (cacheItem.cached) {
                                if (cachingEnabled && activity.isFileCached(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(filename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isFileCached(cacheItem.filePath)) {
                                    activity.cacheService.setDownloaded(filename, true);
                                } else {
                                    // The downloaded file is no longer there
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            stateUpdated = true;
                        }
                    }
                }
            }
            // onPostExecute uses this flag to decide whether the list is redrawn.
            return new Boolean(stateUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateUpdated = (Boolean) result;
            if (!isCancelled() && stateUpdated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, ignoring all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingLocalPlaylist()) {
                return;
            }
            if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
                intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing clears the position and shows the pause button; Stopped resets the bar
                // and clears a real title; Playing refreshes the whole control bar, which restarts
                // the position poll; Paused shows the play button and starts the blink. The list
                // is redrawn after each state so the row colours follow.
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Remove the track title
                        if (statusText != null) {
                            // The no_track placeholder stays; any other title is replaced by an
                            // empty string.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Update title blinking
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Update the adapter to handle any color updates
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text that arrives while the
                // service is stopped becomes an empty title whenever the title already shows
                // something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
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
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist
     * with the manager's current one, re-apply the user's modes, sync it with the service and
     * refresh the list. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it is using this screen's playlist
                boolean playingLocalTrack = true;
                // Decided before the playlist field is replaced, since afterwards the comparison
                // would be against the new playlist. A bound service with no playlist counts as
                // using this one; an unbound service does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingLocalTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist's own modes are overridden by the stored user modes read
                // just above.
                Playlist newPlaylist = Audio533093_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again right away; an expanded one is saved by the
                    // manager, because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // A service that was using this screen's playlist now gets the new object as
                    // well; otherwise it keeps playing its own playlist.
                    if (playingLocalTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                    updatePlayerControls();
                    // Update title blinking
                    if (audioService != null && isPlayingLocalPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist does not exist or is too old
                expandPlaylist();
            } else if ("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist only if it is using this screen's playlist
                boolean playingLocalTrack = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingLocalTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same replacement as for PLAYLIST_LOADED, without the save, the control refresh
                // or the blink update.
                Playlist newPlaylist = Audio533093_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playingLocalTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                }
                // The refresh animation ends whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.norterio.anittaatencion.Audio533093.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // status must be the name of a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, and the other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
