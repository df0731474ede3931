/*
 * Screen for one fixed playlist: it lists the tracks in a RecyclerView and drives playback through
 * a bound AudioService, with play, pause, seek, previous, next, shuffle and repeat controls. The
 * playlist is built straight from resource arrays or, when expandable, loaded or expanded by
 * Audio533137_PlaylistManager, whose broadcasts hand each new playlist to syncPlaylistWithService
 * and refreshPlaylistView. Service broadcasts update the controls only while the service plays
 * this screen's playlist. A per-track context menu offers track info dialogs, ringtone,
 * notification and alarm sounds behind permission checks, sharing and cache actions, and the
 * shuffle and repeat choices persist in shared preferences.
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
 * The activity is its own click, item click and context menu listener: onCreate registers it on
 * each control button, and refreshPlaylistView passes it to PlaylistAdapter, which calls
 * onItemClick and onCreateItemContextMenu with row positions.
 */
public class Audio533137 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry under a group with the track
     * position as its item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id.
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
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * and then resumes the sound request saved in pendingRequestCode and pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Permission request codes, one per sound type: setTrackAsSound and onRequestPermissionsResult
     * map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * showDialog ids: 3 is the indeterminate progress dialog shown while a lookup runs, and 2 is
     * the finished track info dialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open or pending
     * track info dialog, its texts and scroll position, the refresh flags and the title survive
     * recreation.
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
     * Path given to PlaylistExpander both when onCreate builds the playlist from resources and
     * when expandPlaylist asks for an expansion.
     */
    private static final String PLAYLIST_ID = "Audio533137/playlist_974013_245788_533137";
    /**
     * File name the PlaylistManager saves the playlist to and loads it from; load, save, expand
     * and the download auto-play intent all use it.
     */
    private static final String DESCRIPTIONS_FILENAME = "Audio533137_playlist.json";
    /**
     * On connecting, the cache service selects CACHE_FILENAME and then merges
     * CACHE_BACKUP_FILENAME into its state.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BACKUP_FILENAME = "Audio533137_cache.dat";
    /**
     * Preferences file used by getAudioPreferences for the user's shuffle and repeat modes; the
     * list position, player state and current track go to this activity's own getPreferences file
     * instead.
     */
    private static final String PREF_FILE_NAME = "com.norterio.anittaatencion.AudioActivity";
    private static final String KEY_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_VISIBLE_INDEX = "listIndex";
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // UI components
    private int toolbarColor;
    // Options menu
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and
     * updatePlayerControls and the broadcast handlers compare it with the no_track string to tell
     * that text apart from a real title.
     */
    private String statusText;
    // Services
    private AudioService audioService;
    /**
     * Broadcast receivers are null while unregistered: onStart creates and registers each one only
     * when it is null, and onStop unregisters and nulls it, so none is ever registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection once the cache service connects; while it is null, each cache action
     * in onContextItemSelected sends an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheRequest cacheSession;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache records with the files and with playback; onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    // Track info
    private View trackInfoView;
    /**
     * Texts of the track info dialog. applyTrackInfo or the track info callbacks fill them, they
     * are saved across recreation, and onPrepareDialog hides each section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from just before the info dialog is shown until its OK button or a cancel clears it.
     * When it is restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, showTrackInfo resets it to 0 for a new dialog, and onPrepareDialog applies it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable so onCreate can tell that a lookup was interrupted, and showTrackInfo clears it
     * when a result arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it; showTrackInfo clears it on completion.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on another thread is seen by the main thread. isNewFailedUrl
     * compares a live stream's uri with it, and a match skips the metadata request and shows empty
     * info instead.
     */
    volatile String lastBadHtml;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when startRefreshAnimation is called before the options menu exists; onCreateOptionsMenu
     * then starts the animation on the new refresh item. It is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True for expandable playlists; only then does onCreateOptionsMenu keep the refresh item.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides how onCreate gets the playlist, whether onStop saves it and whether onRestart
     * reloads ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onServiceConnected or
     * refreshPlaylistView clears it after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton mediaPlayButton;
    private ImageButton playPauseButton;
    /**
     * -1 until onCreate fills it from ResourceUtils.getDefaultValue; the share actions use this
     * label for their fallback text.
     */
    int appLabelRes = -1;
    /**
     * Sound request kept across the permission dialogs and the system settings screen, because
     * those callbacks receive no track index. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new mode message updates it instead of creating a new
     * toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors overwrites both from the theme or
     * the toolbar swatch, and the mode indicators choose between them.
     */
    private int highlightColor = 0xdfffffff;

    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding keeps onStart from binding again while a bind has already been requested;
     * onStop clears both flags after unbinding, and onServiceDisconnected clears only
     * serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu's sound and share entries; onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the toolbar share item and shows it as an action.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies next: true shows the current time, false hides it, and
     * each run flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread, where
     * dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding to AudioService. On connect it stores the service, refreshes the controls, shares or
     * pushes the playlist and starts any pending auto-play; on disconnect only the bound flag
     * drops.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so they reflect the service even if no playlist
            // exists yet.
            updatePlayerControls();

            if (audioService != null && isPlayingLocalPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Update title blinking
                startTitleBlink();
            }
            // A non-empty service list that isSameAs this playlist replaces the local instance, so
            // both sides share one object and its current index. An empty or missing service list
            // is replaced by this one. A different non-empty list is left alone, and only the
            // auto-play below can take the service over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Run last, so the indicators reflect the modes after the playlist exchange above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Select the default cache file
            cacheService.selectFile(CACHE_FILENAME);
            // Merge in the backup file (if any)
            cacheService.mergeFromCache(CACHE_BACKUP_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache session belongs to this connection and is dropped with it.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    /**
     * Blinks the current time while playback is paused: startTitleBlink starts it on the Paused
     * state, and stopTitleBlink stops it and forces the view visible. Each tick does nothing until
     * currentTimeView has been looked up.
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
     * Refreshes the seek bar and the current time from the service. It returns early without a
     * service or a seek bar, which also ends the polling chain. A position of -1 is passed to the
     * bar, which keeps its progress within range, while the text shows 0:00.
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
     * Always false, so every setCastingEnabled call here passes false.
     */
    private static boolean isCasting() {
        return false;
    }

    /**
     * Looks up time_total once and caches it; without that view the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device has telephony; the first failure
     * shows a long toast and returns. It then passes the item, the playlist's asset folder and the
     * RingtoneManager type to SetRingtoneService, whose outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeLabel accepts only the three RingtoneManager types, so type must be one
            // of them before any toast here is built.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid index leaves item null and ends with the could-not-get-selected-item toast
        // below.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only ringtones need a phone; notification and alarm sounds are still set on devices
            // without telephony.
            if (!hasTelephony()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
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
     * Saves the first fully visible row and, with a playlist, its player state name and current
     * index to this activity's preferences; refreshPlaylistView later scrolls back to that row.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int topVisible;
        topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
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
        // commit writes synchronously, so the values are on disk before the activity can be killed
        // after onPause.
        editor.commit();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the user's repeat mode. getString defaults to OFF when the key is missing, and
     * valueOf never returns null, so whenever preferences are available the stored value wins; the
     * playlist and service fallbacks apply only when getAudioPreferences returns null. A stored
     * name that matches no constant makes valueOf throw.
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
     * Same rule as getRepeatMode, with SEQUENTIAL as the default: the stored preference wins
     * whenever preferences exist, and valueOf throws for an unknown stored name.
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
     * SHUFFLE only tints the current drawable with the highlight color; SEQUENTIAL and any other
     * mode reset the shuffle icon in the inactive color. Nothing happens if the layout has no
     * indicator.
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
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then to the
     * icon and the stored preference, and shows toastMsg when it is non-empty.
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffling the local list first lets the service list skip its own shuffle when it
            // already has the same order, for example when both sides hold one shared instance
            // after onServiceConnected; without a local list the service list is shuffled on its
            // own.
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

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString(KEY_PLAYLIST_SHUFFLE_MODE, modeName);
                editor.commit();
            }
        }
        // Menu-driven changes pass null and so show no toast.
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both of these in the highlight color. In ALL_TRACKS the later
     * setColorFilter call replaces the first, so the highlight color is what shows.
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
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
     * playlist; the local playlist, the icon and the preference follow, and toastMsg is shown when
     * it is non-empty.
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
     * Redraws both icons from the effective modes, which come from the preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to cancelListener instead.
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
     * Builds the share line for one item: the title, then in parentheses whichever of subtitle,
     * episode index and episode count are non-empty, separated by commas. For example, title Song
     * with index 3 and count 10 gives Song (3, 10), with only a count Song (10), and with none
     * just Song. Remote items then get a space and their uri; an item without a title uses its uri
     * alone, and a null item gives an empty name. The result is always wrapped in listening_to.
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
     * Stores the request and the track first, since the permission callbacks get only the request
     * code and read the track from pendingTrackIndex. With WRITE_EXTERNAL_STORAGE already granted
     * it starts the service at once and clears the pending pair; otherwise it returns with the
     * pair kept for onRequestPermissionsResult.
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
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes
                                        ActivityCompat.requestPermissions(Audio533137.this,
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
        // An unknown requestCode starts nothing but still clears the pending pair.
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings and, on OK, opens the system screen for
     * this package with REQUEST_WRITE_SETTINGS_PERMISSION. On return, onActivityResult rechecks
     * canWriteSettings and resumes setTrackAsSound with the saved pair; declining or cancelling
     * clears the pair at once.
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
     * Settings.System.canWrite exists only from API 23 (M), so earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony, and a missing TelephonyManager is treated as a
     * phone. A false result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a connected cache service, a non-empty path and an existing file at the
     * location the service maps that path to.
     */
    private boolean isFileCached(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Gives localPlaylist to the service after adopting the service's state. When the service list
     * does not match the activity's playlist, it must be isSameAs the local one, or the method
     * returns without touching the service; the local current index then moves to the track the
     * service is on. With no service list, the local one is simply handed over.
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
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(localPlaylist)) {
                    return;
                }
                // Select the track that is currently playing
                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is used only when it points at the item the service
                // reports as current; otherwise that item is looked up in the local list, first as
                // an item and then by uri. Example: a service index of 4 with the current item
                // found at 6 locally selects 6, and an item not found at all gives -1 and leaves
                // the local index unchanged.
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
                if (localPlaylist.isValidIndex(currentTrackIndex)) {
                    localPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }
            // Set the local playlist's player state to the service's player state
            localPlaylist.playerState = audioService.getPlaybackState();
        }
        // Also reached when the service had no playlist, so the local one becomes the service's.
        audioService.setPlaylist(localPlaylist);
        audioService.activePlayerType = 0;
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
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
     * Most UI decisions hinge on this: the controls, the broadcast handling and prev/next act on
     * the service only when its playlist isSameAs this screen's.
     */
    private boolean isPlayingLocalPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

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
     * Exactly one of play and pause is visible: pause only when enable is true and the service
     * plays this playlist, play otherwise.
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

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Package-private, so other classes in the package can call it. It stops the timer only once
     * currentTimeView exists, and it forces the time visible so that a stop in mid-blink never
     * leaves it hidden.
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
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row savePlaylistState stored and consumes any auto-play request. A requested track,
     * or track 0 when autoPlayFirst is set, starts only if the service is stopped, or paused on
     * another playlist, so playback of this list is not interrupted. Without both a playlist and a
     * service the request is left for onServiceConnected.
     */
    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533137));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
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
                // The request is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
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
     * The manager takes the playlist through a static setter, so it is set before the service
     * starts; only the file name travels in the intent. Completion comes back as PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533137.PlaylistManager.action.SAVE",
                null,
                this,
                Audio533137_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", DESCRIPTIONS_FILENAME);
        Audio533137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist template with the current modes and this class name as its id,
     * hands it to the manager, and asks the manager to fill it from the four resource arrays and
     * save the result. The animation started here is stopped by the PLAYLIST_EXPANDED broadcast or
     * by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533137.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio533137_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio533137_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533137_track_files);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533137_track_titles);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533137_track_descriptions);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533137_track_types);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", DESCRIPTIONS_FILENAME);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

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
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared elsewhere.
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
     * Package-private, so other classes in the package can trigger it. Without the refresh menu
     * item the request is remembered in refreshPending, and onCreateOptionsMenu starts it once the
     * item exists.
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
     * Also clears refreshPending, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop nulls it. Without a service playing
     * this playlist it resets every control to the no-track state and redraws the list; otherwise
     * it enables seeking, shows position and duration once the service is prepared, attaches the
     * seek listener and sets the play/pause buttons.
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
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Show the total track duration
        if (audioService.isPrepared()) {
            // A duration or position of -1 means unknown and shows as 0:00.
            seekBar.setMax(audioService.getDuration());

            // The title comes from the service only when no real title is shown: the view was
            // dropped, nothing has been set yet, or the no_track text is showing. playTrackAt
            // nulls trackTitleView to force this.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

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

            // Starts the once-a-second poll, which re-posts itself only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Listen to the user changing the track seek position
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user are acted on. With no service nothing changes; with a service
            // on another playlist only the time text follows the thumb.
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

        // Pause is offered only while the service is actually playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Derives the highlight and inactive colors, then tints the controls. A toolbarColor of -1
     * takes the toolbar theme's text color, and if the theme attribute is missing highlightColor
     * keeps its previous value. inactiveColor is derived from highlightColor by the theme, or
     * equals it without one. Shuffle and repeat start inactive until updateModeIndicators recolors
     * them.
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
     * Moves the local current index, then asks the service to play the adapter's item there,
     * always pushing this playlist and disabling casting first. Clearing trackTitleView makes
     * updatePlayerControls fetch the new title from the service. If the service is not bound it
     * binds and returns, leaving the refresh to onServiceConnected. Without an adapter item or a
     * service nothing is sent, though the local index has already moved.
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
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The service receives the index, not the item, and plays from the playlist set just
            // above.
            intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Reset the track title
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Completion point for every lookup: it clears the task and the pending item at once, then
     * posts the dialog change to the main-thread handler, so callers on any thread end up
     * replacing the progress dialog with the info dialog.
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
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                applyTrackInfo(item, metadata);
                // A freshly shown dialog always starts at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewFailedUrl(item.uri);
            }
        });
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false. For example,
     * with lastBadHtml null, any live stream uri gives true and is queried.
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
     * Fills the dialog texts from a lookup. The != test against TrackMetadata.empty() compares
     * references, so only that exact instance counts as no metadata. With metadata, the title
     * becomes the item title, two line separators and the song title when one is present, and
     * trackInfoShoutcast lists status, current and unique listeners, peak, max and bitrate on
     * separate lines. Artist, album and year are always blanked, and the description is the
     * item's.
     */
    private void applyTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            String songTitle = metadata.getSongTitle();
            if (songTitle.length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online.
            String shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcastText += lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcastText += lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcastText += lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcastText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533137_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Only the write-settings request is handled here. A grant resumes setTrackAsSound with the
     * saved pair when both fields are set, which may still ask for the storage permission; a
     * refusal clears the pair. Every result still reaches the superclass.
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
     * Maps each sound request code to its RingtoneManager type and starts the service when the
     * first result is a grant; pendingTrackIndex still holds the track set by setTrackAsSound. The
     * pending pair is cleared after every request code, including those passed to the superclass.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes this playlist to the service before starting, so it takes the service over from
     * any other playlist. Pause and stop go to the service whatever it is playing. Prev and next
     * use the service only when it plays this list; otherwise they just move the local current
     * index and redraw the rows.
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
                // Play resumes the playlist's current track, or track 0 without a playlist.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is the value every service request from this screen uses.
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
            // Toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastMsg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
            } else {
                String toastMsg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
            }
        } else if (id == R.id.indicator_repeat) {
            // A mode outside the three cases below changes nothing.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toastMsg = null;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
     * Negative positions are ignored; any other row plays through playTrackAt.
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
     * Every entry uses the row position as its item id, which onContextItemSelected reads back as
     * the playlist index. A null item gets the generic header and no track info entry, but still
     * the enabled sound and share entries. An invalid position or a missing playlist leaves the
     * menu empty.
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
     * Item id -1 carries no track index and goes to the superclass, as do unknown groups. Each
     * handled case returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem inputItem) {
        int index = inputItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(inputItem);
        }
        switch (inputItem.getGroupId()) {
            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the lookup that fits the track type.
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
            // Each sound entry checks write-settings first; when that is granted, setTrackAsSound
            // still checks the storage permission before starting the service.
            case ACTION_SET_RINGTONE:
                if (ringtoneEnabled) {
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
            // Falls back to the app label when the share text is empty.
            case ACTION_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String shareText = getShareText(trackItem);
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
            // Uses the connected cache service when present; otherwise it sends the same request
            // as an intent to AudioCacheService.
            case ACTION_DELETE_DOWNLOADED_FILE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Delete a download file
                        if (cacheService != null) {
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
            // Needs the connected cache service; unlike delete and download, there is no intent
            // path here.
            case ACTION_FORGET_CACHE_STATE:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // For the track the service is playing from this list, it seeks to 0 and also resets
            // the stored progress; for any other track only the cache progress is reset, which
            // needs the cache service. The rows redraw only when something changed.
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
            // Pause and stop act only on the row the service is currently playing from this
            // playlist; other rows are ignored.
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
            // Downloads a cacheable, non-live track and plays it when the download finishes. The
            // play intent carries the index, player type, playlist id, manager action prefix,
            // title and a PendingIntent that reloads the saved playlist, and it is itself wrapped
            // in a PendingIntent for the cache service. Each PendingIntent gets its own
            // RequestCodes.next() code, so one does not replace another.
            case ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Don't support caching live streams
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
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
                                Audio533137_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533137_PlaylistManager.createLoadIntent(this, DESCRIPTIONS_FILENAME);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The connected cache service takes the request directly; otherwise an
                            // intent with the same uri and auto-play PendingIntent starts the
                            // download.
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
                        // Reached only when no PendingIntent could be created.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            // Plain download without auto-play, limited to cacheable non-live tracks like the case
            // above.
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
            // Both simply play the row through playTrackAt.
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
     * Inflates the music controls, wires the buttons and the list, restores the saved track info
     * state, then obtains the playlist. A resource-only playlist is built at once. An expandable
     * one is requested from the PlaylistManager, unless a load is already running, in which case
     * that load's broadcast delivers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533137_activity_title);
        // Connect up the music control buttons to this activity (which implements View.onClickListener)
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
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
        // playlistView must be set here, because several methods use it without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = ResourceUtils.getDefaultValue(this);
        }

        boolean gettingTrackInfo = false;
        // State is restored before the playlist is requested, so showingTrackInfo and
        // gettingTrackInfo can shorten the load age below.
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
            // AutoPlayTrack names a row to start once the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        if (!Audio533137_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533137_track_types, R.array.Audio533137_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Saved playlists are used for up to 24 hours
                long ageMillis = 86400000;

                // With a track info dialog open or pending, a maximum age of 0 is sent instead of
                // a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    ageMillis = 0;
                }
                Intent loadIntent = new Intent("com.norterio.anittaatencion.Audio533137.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio533137_PlaylistManager.class);
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", DESCRIPTIONS_FILENAME);
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
                // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
                // an expansion.
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.loadFromResources(this,
                        R.array.Audio533137_track_files,
                        R.array.Audio533137_track_titles,
                        R.array.Audio533137_track_descriptions,
                        R.array.Audio533137_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                // A resource-only playlist exists at once, so the list is drawn immediately.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start, recompute the flags that restored state would otherwise supply.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533137_track_types, R.array.Audio533137_track_files);
                needRefresh = playlistExpandable;
            }
            // During a running expansion the animation is resumed; the PLAYLIST_EXPANDED broadcast
            // stops it.
            if (Audio533137_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.update();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stays true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the service unless it is bound or binding, registers the three receivers and refreshes
     * the controls, undoing what onStop tears down.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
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
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Saving the list position here stores it before the activity can be stopped or killed.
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
     * The scroll position is read from the live dialog view only while the dialog is showing;
     * otherwise no scroll key is written and onCreate restores 0.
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
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds and unregisters everything onStart set up, and drops the cached views so they are
     * looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable) {
            if (!Audio533137_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Its loop checks isCancelled() between tracks, so cancelling stops it early.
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
     * Cancelling the task and clearing pendingTrackItem end any lookup, and the blinker is stopped
     * so it no longer runs against this activity's views.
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload ads on restart.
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
     * A swatch of -1 leaves the controls' background unchanged; a textColor of -1 makes
     * applyThemeColors use the theme.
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
     * Keeps the share item as an action or removes it, and keeps refreshItem only for expandable
     * playlists; a refresh animation requested before the menu existed starts now.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem inputItem) {
        // Handle item selection
        boolean handled = true;
        switch (inputItem.getItemId()) {
            // Prefers the service's now-playing text when the service is prepared, appending the
            // uri for remote items; otherwise it uses the local current item's share text, and the
            // app label is the last resort.
            case R.id.share: {
                String shareText = "";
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
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            break;
            // The shuffle mode is applied here, but the item still goes on to the superclass.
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
            // Repeat items do nothing without a playlist and go on to the superclass.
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
            // Stop is sent regardless of which playlist the service plays.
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
        // Unhandled items return the superclass's answer; handled ones always return true.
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
     * Checks the submenu entries that match the effective modes: any shuffle mode other than
     * SEQUENTIAL checks on, and any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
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
     * showDialog creates each dialog once through this method and reuses it, while per-show work
     * runs in onPrepareDialog; removeDialog on the progress dialog makes each lookup start with a
     * fresh one.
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
                // Cancelling the progress dialog cancels the running task and forgets the pending
                // item; with no task it does nothing more.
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
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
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
     * Runs on every showDialog: for the progress dialog it starts the lookup that fits the track
     * type, and for the info dialog it fills the views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                // With no pending item the failure runnable is posted, so it runs after this
                // method returns.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Audio533137_UnableToGetTrackInfoRunnable(this));
                    }
                    return;
                }
                // Live streams are queried with MetadataTask unless their uri equals lastBadHtml,
                // in which case empty info is shown without a request.
                if (trackItem.type.isLiveStream()) {
                    if (isNewFailedUrl(trackItem.uri)) {
                        // Fetch the stream metadata
                        pendingTrackItem = trackItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio533137_StreamInfoListener(this, trackItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                // Non-live tracks report through this listener, which passes the item captured
                // here to showTrackInfo.
                OnMetadataAvailableListener metadataListener = new OnMetadataAvailableListener() {
                    @Override
                    public void onMetadataAvailable(TrackMetadata metadata) {
                        showTrackInfo(trackItem, metadata);
                    }
                };
                // Asset tracks open their descriptor here, inside the playlist's asset folder when
                // one is set: folder sounds and uri a.mp3 open sounds/a.mp3.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = trackItem.uri;
                        String folderName = playlist != null ? playlist.assetFolder : null;
                        if (folderName != null && !"".equals(folderName)) {
                            // Insert the assets subfolder relative to the assets root
                            filename = folderName + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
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
                // Any other track is queried through its uri.
                StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
            }
            break;

            // Does nothing unless showingTrackInfo is set. The title falls back to
            // track_has_no_title, and every other section is shown only with non-empty text.
            case DIALOG_TRACK_INFO: {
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
                        // Artist, album, year, trackInfoShoutcast and description follow one
                        // pattern: heading, line and text are all VISIBLE with text and all GONE
                        // without.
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
                                // The scroll is posted so it runs after the text has been laid
                                // out, and it is restored only when a description is shown.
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
     * Background pass over the playlist that reconciles each downloaded cache record with the
     * files on disk and with what the audio service is doing; it reads the activity's fields
     * directly from its worker thread and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533137 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean stateUpdated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                // With a service, play states are reconciled too. audioItem is AudioItem.empty()
                // when the service plays another list, so no item then counts as the current
                // track.
                if (activity.audioService != null) {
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
                        if (activity.cacheService.isDownloaded(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            // A record marked cached loses that mark when caching is off or the
                            // file is gone; a DOWNLOADED record gets the mark when its file exists
                            // and drops to NONE otherwise.
                            if (cacheItem.cached) {
                                boolean downloaded = cachingEnabled && activity.isFileCached(cacheItem.filePath);
                                if (!downloaded) {
                                    activity.cacheService.setDownloaded(filename, false);
                                    stateUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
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
                            // Queued items start downloading when downloads are allowed, except
                            // uncacheable or live ones. A PLAYING or STREAMING record that is not
                            // the service's current track from this list is set to STOPPED.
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
                            CacheItem.CacheState trackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    trackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    trackState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A service that is neither playing nor paused leaves the current
                                // track's record as it is.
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
                    // Without a service only the file checks run, and play states are left as they
                    // are.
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
            return new Boolean(stateUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateUpdated = (Boolean) result;
            // Redraw only for a run that was not cancelled and changed at least one record.
            if (!isCancelled() && stateUpdated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, and drops every broadcast while the service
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
                // Enum.valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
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
                    // A real title is blanked on stop, while the no_track text stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Remove the track title
                        if (statusText != null) {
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
                    // A missing position counts as 0.
                    int seekPosition = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and a real title is showing, matching the Stopped case; a
                // no_track or unset title is replaced by it.
                String nowPlayingText = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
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
                // The error message replaces the title; a missing message changes nothing.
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
     * Installs playlists delivered by the PlaylistManager, starts an expansion when loading fails,
     * and stops the refresh animation when an expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it is using this screen's playlist
                boolean playingLocalTrack = true;
                // Computed before the field is replaced, so the service's list is compared with
                // the old playlist; a service with no playlist counts as local, and a missing
                // service does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingLocalTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio533137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The user's effective modes override those stored with the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again here; the expanded branch below does not
                    // save, since expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playingLocalTrack) {
                        // audioService is non-null here, because playingLocalTrack is false
                        // whenever it is null.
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
            } else if ("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist does not exist or is too old
                expandPlaylist();
            } else if ("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist only if it is using this screen's playlist
                boolean playingLocalTrack = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingLocalTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio533137_PlaylistManager.getCurrentPlaylist();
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
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.norterio.anittaatencion.Audio533137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is no PlaylistStatus constant; of the
                    // known statuses, only ERROR_EXPANDING changes the UI.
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
