/*
 * Shows one audio playlist, drives a bound playback service from its on-screen controls, row taps
 * and context menu, and keeps the screen in step with the broadcasts that service sends. The
 * playlist either comes from a playlist manager service, which answers a LOAD or EXPAND request
 * with a local broadcast, or is built at once from resource arrays. Once the service connects, the
 * two playlists are reconciled so the activity and the service share one instance whenever they
 * hold the same playlist. Shuffle and repeat modes live in a named preferences file and are copied
 * onto both playlists on each change. Ringtone, notification and alarm requests go through a
 * write-settings step and then a storage permission step; pendingRequestCode and pendingItemIndex
 * carry the request across those asynchronous dialogs and results.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter row-click and
 * context-menu listener, so row events come back through onItemClick and onCreateItemContextMenu.
 */
public class Audio533094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Label resource used in share text when nothing better is available; -1 means unset, and
     * onCreate then fills it from ResourceUtils.getDefaultValue.
     */
    int appLabelRes = -1;
    /**
     * Holds the request code of a pending sound request (CODE_REQUEST_SET_RINGTONE to
     * CODE_REQUEST_SET_ALARM_SOUND), not a list position. pendingItemIndex holds the playlist
     * index. Both are -1 when nothing is pending, and every exit path of the permission dialogs
     * resets them together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences each time onStart runs, so this initial value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused with new text, so rapid shuffle or repeat changes
     * replace the message shown instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Default tint for active controls, an ARGB colour that is white with an alpha of 0xdf.
     * applyToolbarTheme replaces it once the toolbar theme or swatch colour is known.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Tint for inactive indicators, meaning shuffle when off and repeat when off. It starts equal
     * to primaryTint and applyToolbarTheme derives it through ThemeUtils.getInactiveColor.
     */
    private int secondaryTint = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrackAt
     * reads it to decide between binding and a direct UI refresh.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so a second onStart before the connection arrives does
     * not bind twice; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Mirrors the text last put into the track title view. It is kept in instance state and
     * compared with the no_track string to decide whether the title should be refreshed or
     * blanked.
     */
    private String statusText;
    private static boolean enabled = true;
    /**
     * One static checker is shared by every instance; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * share action. onCreateItemContextMenu and onContextItemSelected both test them, so an entry
     * that is hidden also cannot be acted on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Tells the blinker which visibility to apply on its next tick; the blinker runnable flips it
     * after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the thread whose looper it takes. Metadata callbacks post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Background colour given to the music controls bar when a toolbar swatch arrives.
     */
    private int toolbarColor;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. Both
     * onServiceConnected and refreshPlaylistView consume it once and reset it to -1, so
     * reconnecting or refreshing does not restart the same track.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. On connect it stores the service, refreshes the
     * controls, reconciles the activity's playlist with the service's, and then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef. audioService is checked for null
            // below before it is used.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshes first, so the seek bar, title and buttons reflect the service before the
            // playlists are swapped below.
            refreshPlayerUi();
            // A service paused on this playlist resumes the blinking time text that marks a paused
            // state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();  // Start blink animation on the time text view.
            }
            if (playlist != null && audioService != null) {
                Playlist controllerPlaylist = audioService.getPlaylist();
                // Three cases follow. If the service already holds a non-empty playlist that
                // isSameAs ours, the activity adopts the service's instance so the current index
                // and state come from the player. If the service's playlist is null or empty, ours
                // is handed to it. If the service plays a different playlist, nothing is changed.
                if (controllerPlaylist != null && controllerPlaylist.size() != 0) {
                    if (playlist.isSameAs(controllerPlaylist)) {
                        playlist = controllerPlaylist;
                        // Sets activePlayerType to 0 and disables casting, as every hand-off of a
                        // playlist to the service in this class does.
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                        // Points the adapter at the service's instance so the rows show the
                        // player's current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(controllerPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                }
                // An explicit AutoPlayTrack index takes precedence over autoPlayPending. For
                // example, an intent with AutoPlayTrack 3 plays index 3 here and leaves
                // autoPlayTrack at -1, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn from the persisted modes after any playlist swap, since the
            // adopted playlist may carry other mode fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the shared cache file and merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Selects the cache file before the merge, so the merge works on that file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromCache("Audio533094_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheSyncState is dropped along with the connection.
            cacheSyncState = null;
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player's state, returning a Boolean that says whether any record changed. The
     * activity field must point at this activity before execute, since every step reads the
     * playlist and services through it. onStop cancels the task held in cacheTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533094 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Turned true by every setDownloaded or setItemState call, so onPostExecute redraws
            // the list only when a record was changed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made mid-run takes effect on
                // the next pass.
                boolean enableCaching = CacheSettings.isCachingEnabled();
                boolean enableQueuing = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // The current track only counts when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in for it.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() :
                                             AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from onStop stops the
                    // loop part-way through a long list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record flagged as cached, whose file is missing or whose
                                // caching is turned off, loses its downloaded flag.
                                if (cacheItem.cached) {
                                    boolean validFile = enableCaching && activity.cacheFileExists(cacheItem.filePath);
                                    if (!validFile) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = enableCaching && activity.cacheFileExists(cacheItem.filePath);
                                    if (validFile)
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched above for this
                                // item.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are restarted only when queuing is enabled and the
                                // item is cacheable and not a live stream.
                                if (enableQueuing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(isPlayingThisPlaylist && isCurrentTrack)) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING while it
                            // plays a stream, PLAYING while it plays otherwise, and PAUSED when
                            // paused. In any other player state, continue leaves the record
                            // untouched and does not mark a change.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.audioCacheService.setItemState(itemUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only file validity is checked. Each continue
                    // skips the change flag when nothing was written for that item.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean validFile = enableCaching && activity.cacheFileExists(cacheItem.filePath);
                                    // A cached record whose file is still valid needs no update.
                                    if (validFile)
                                        continue;
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = enableCaching && activity.cacheFileExists(cacheItem.filePath);
                                    if (validFile)
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                // Reached only after one of the writes above, so the flag matches
                                // an actual update.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed, because the raw AsyncTask type returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task, or a pass that changed nothing, leaves the list
         * as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // notifyDataSetChanged redraws every row, since the pass does not track which indices
            // changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick of the blinker applies blinkVisible to the current-time text and then flips it, so
     * the text alternates between shown and hidden. Blinker controls the timing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flip happens after the view is updated, so the next tick applies the
                // opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays, moving the seek bar and the current-time
     * text. It reposts itself on the seek bar, and the chain ends on the first tick at which the
     * service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // refreshPlayerUi restarts this chain whenever it finds the service playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);  // update timer progress again
                }
            }
        }
    };

    /**
     * The track-info dialog's contents and scroll offset are kept in fields and saved in instance
     * state, so the dialog can be rebuilt with the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfoDialog fills these fields before showing the info dialog, and onPrepareDialog
     * hides each section whose field is null or empty.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last HTML reported as bad by a metadata listener. hasNewHtml compares against it, and it is
     * saved across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than from
     * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
     * ads.
     */
    private boolean playlistExpandable;
    /**
     * retainingInstance becomes true when a non-configuration instance is retained and false again
     * in onPause.
     */
    private boolean autoPlayPending, retainingInstance;
    private SeekBar seekBar;
    boolean showingTrackInfo;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheSyncState;
    /**
     * progressPending records a refresh spinner that was requested before the menu item existed.
     * needRefresh decides whether the refresh menu item is kept at all. Both survive recreation
     * through instance state.
     */
    private boolean progressPending, needRefresh;
    /**
     * Null until the options menu is built and whenever the refresh item was removed; the spinner
     * methods check it.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Yields "audio_event": "Audio" lower-cased gives "audio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for any non-null string other than the last bad HTML. For example, with lastBadHtml
     * null any non-null string passes, while a string equal to lastBadHtml returns false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the name
     * is resolved to a full path through the service and checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Negative indices are ignored; a valid index starts that track through playTrackAt.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the index on the activity's playlist, looks the track up through the adapter, hands
     * the playlist to the service and starts it with a play intent carrying TRACK_INDEX. Nothing
     * is sent while the service is not bound, because audioService is still null.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // Reads recyclerView without a null check, so this runs only after onCreate has set the
        // list up.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        // A null adapter or a missing item leaves the selection changed but starts no playback.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlayerUi fetch the title again from the
            // service, since its title refresh runs when trackTitleView is null.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the UI. When already bound, the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * Each entry carries its action in the group id and the playlist index in the item id;
     * onContextItemSelected reads both back. An index that is not valid produces an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item still gets a
                // generic header and the sound and share entries.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only when isGsmPhone reports a phone radio, or when no
            // TelephonyManager is available.
            if (showRingtoneOption && isGsmPhone())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of the screens that can act as this one's parent come from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Analytics title for this screen. Several action handlers call it around playback events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.norterio.anittaatencion.R.string.Audio533094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Receives the playlist manager's local broadcasts for load, expand, save and error results
     * and swaps the new playlist into the activity, the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED: the manager finished reading the saved playlist, which the activity
            // now adopts and shares with the player.
            if ("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or plays the previous one, and it decides later whether the service
                // gets the new instance.
                boolean playerPlaylistMatch = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // The modes are taken from preferences before the swap and written onto the loaded
                // playlist, so persisted user choices override whatever the loaded data held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // A labelled block: break syncPlaylist jumps past the hand-off when the
                    // service plays some other playlist, leaving it untouched.
                    syncPlaylist:
                    {
                        if (audioService != null && loadedPlaylist != null) {
                            Playlist controllerPlaylist = audioService.getPlaylist();
                            if (controllerPlaylist != null) {
                                Playlist.validate();
                                // When the service's playlist does not match the loaded one but
                                // isSameAs it, the service's current position is carried over into
                                // the loaded playlist before it replaces the service's.
                                if (!controllerPlaylist.matches((Object)playlist)) {
                                    if (!controllerPlaylist.isSameAs(loadedPlaylist))
                                        break syncPlaylist;
                                    // The service's own index is kept if it still points at the
                                    // item being played. Otherwise the item is searched for in the
                                    // loaded playlist, first as an item and then by URI. For
                                    // example, if the service reports index 5 but its current
                                    // track now sits at index 2 of the loaded list, indexOf gives
                                    // 2 and that becomes the current index.
                                    int controllerSelIndex = controllerPlaylist.getCurrentIndex();
                                    if (controllerSelIndex == -1 ||
                                            !AudioItem.areSame(controllerPlaylist.getItem(controllerSelIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            controllerSelIndex = loadedPlaylist.indexOf(currentTrack);
                                            if (controllerSelIndex == -1)
                                                controllerSelIndex = loadedPlaylist.indexOf(currentTrack.uri);
                                        }
                                        else
                                            controllerSelIndex = -1;
                                    }
                                    // A result of -1 or any other invalid index leaves the loaded
                                    // playlist's selection as it was.
                                    if (loadedPlaylist.isValidIndex(controllerSelIndex))
                                        loadedPlaylist.setCurrentIndex(controllerSelIndex);
                                }
                                // Copies the player's state onto the loaded playlist so the rows
                                // show it as playing, paused or stopped.
                                loadedPlaylist.playerState = audioService.getPlaybackState();
                            }
                            // Reached whenever the service is bound and the break above was not
                            // taken.
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.activePlayerType = 0;
                        }
                    }

                    // The view, both icons and the saved copy are refreshed in this order after
                    // the swap, so the saved file carries the modes just applied.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Sends the playlist back to the manager to be written out.
                    savePlaylist();
                    // Uses the match computed before the swap, so a service that was playing the
                    // old instance is given the new one.
                    if (playerPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this playlist, blinking resumes after the
                    // refresh, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();  // Start blink animation on the time text view.
                    }
                }
            }
            else if ("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED mirrors the loaded case without saving, since expandPlaylist
                // already asks the manager to save after expanding. The refresh spinner stops even
                // when no playlist was produced.
                boolean playerPlaylistMatch = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist:
                    {
                        if (audioService != null && loadedPlaylist != null) {
                            Playlist controllerPlaylist = audioService.getPlaylist();
                            if (controllerPlaylist != null) {
                                Playlist.validate();
                                if (!controllerPlaylist.matches((Object)playlist)) {
                                    if (!controllerPlaylist.isSameAs(loadedPlaylist))
                                        break syncPlaylist;
                                    int controllerSelIndex = controllerPlaylist.getCurrentIndex();
                                    if (controllerSelIndex == -1 ||
                                        !AudioItem.areSame(controllerPlaylist.getItem(controllerSelIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            controllerSelIndex = loadedPlaylist.indexOf(currentTrack);
                                            if (controllerSelIndex == -1)
                                                controllerSelIndex = loadedPlaylist.indexOf(currentTrack.uri);
                                        }
                                        else
                                            controllerSelIndex = -1;
                                    }
                                    if (loadedPlaylist.isValidIndex(controllerSelIndex))
                                        loadedPlaylist.setCurrentIndex(controllerSelIndex);
                                }
                                loadedPlaylist.playerState = audioService.getPlaybackState();
                            }
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.activePlayerType = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                }
                // Stops whether or not a playlist arrived, so the spinner never outlives the
                // request.
                stopRefreshAnimation();
            }
            else if ("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ; // Nothing to do once saved.
            else if ("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name. Enum valueOf throws
                // IllegalArgumentException on a name it does not know.
                String statusString = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expanding error needs action here, namely stopping the refresh
                    // spinner; loading and saving errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the ad layout once the base class reports that ads may load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.norterio.anittaatencion.R.id.contentAdLayout);
        AdManager.update();
    }

    /**
     * Dispatches every control-bar click by view id. Play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and resumes at that playlist's
            // current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.activePlayerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                // The player type extra is always 0 here.
                playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next are forwarded to it.
            // Otherwise only the selection moves locally and the rows are redrawn; no playback
            // starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Any mode other than SEQUENTIAL switches
            // shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Result of the system write-settings screen opened by requestWriteSettingsPermission. If the
     * permission is now held and a request is still pending, the flow continues into the
     * storage-permission step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set. A request cleared by a cancelled dialog
                // therefore does not resume.
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores the track-info and menu state, and then either
     * asks the playlist manager to load the playlist or builds it from resource arrays. The
     * playback service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this class is registered with this local manager, so only broadcasts
        // from inside the app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533094_activity_title);
        // The controls layout is inflated into the stub at runtime, and the stub is hidden if
        // inflation yields nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            controlsStub.setInflatedId(View.NO_ID);
            View stubLayout = controlsStub.inflate();
            if (stubLayout == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need a click listener.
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

        ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton play = (ImageButton)findViewById(R.id.next);
        if (play != null) {
            play.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Fixed size and a vertical linear layout manager; layoutManager is also used to restore
        // and save the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appLabelRes as unset.
        if (appLabelRes == -1) {
            // Resolved once; the unset marker is -1, as on the field.
            appLabelRes = ResourceUtils.getDefaultValue(this);
        }

        // Records whether a track-info fetch was still running when the state was saved. It
        // shortens the playlist cache age below.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // These three flags restore the refresh menu state, so a spinner that was running
            // before recreation starts again when the menu is built.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track should start automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so only an explicit AutoPlayTrack index triggers automatic
        // playback from a fresh launch.
        autoPlayPending = false;
        // When the manager is not already loading, the playlist's source decides the path. An
        // expandable playlist is requested from the manager and arrives later through
        // PlaylistManagerReceiver. A fixed one is built right away from the resource arrays.
        if (!Audio533094_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533094_track_types, R.array.Audio533094_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 when the
                // track-info dialog is showing or a track-info fetch was in progress.
                long maxAgeMillis = showingTrackInfo || gettingInfo ? 0 : 24 * 60 * 60 * 1000;
                Intent loadIntent = new Intent("com.norterio.anittaatencion.Audio533094.PlaylistManager.action.LOAD", null, this, Audio533094_PlaylistManager.class);
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533094_playlist.json");
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else {
                // The fixed playlist gets the persisted modes and this class's name as its id.
                // That id is what later comparisons with the service's playlist work from.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio533094/playlist_974013_245788_533094";
                expander = expander.loadFromResources(this, R.array.Audio533094_track_files, R.array.Audio533094_track_titles, R.array.Audio533094_track_descriptions, R.array.Audio533094_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running, as after recreation. Saved flags are kept when state was
            // restored, and are recomputed only for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533094_track_types, R.array.Audio533094_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner again if the manager is still expanding.
            if (Audio533094_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(com.norterio.anittaatencion.R.id.contentAdLayout);
        AdManager.update();
        // getDefaultDisplay can return null, hence the check before reading the rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyToolbarTheme to resolve the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Sets primaryTint and secondaryTint and applies them to the controls. The time texts, title
     * and transport buttons get primaryTint, while shuffle and repeat get secondaryTint.
     * primaryColor -1 means resolve the toolbar theme's text colour instead.
     */
    private void applyToolbarTheme(int primaryColor) {
        // When the theme attribute does not resolve to a resource, primaryTint keeps its previous
        // value.
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.norterio.anittaatencion.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryTint = primaryColor;
            }
        }
        else
            this.primaryTint = primaryColor;
        // secondaryTint starts equal to primaryTint and is replaced by the theme's inactive
        // variant only when the toolbar theme resolves.
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryTint);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryTint);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryTint);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to primaryTint for active modes.
        if (shuffle != null)
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryTint);

    }

    /**
     * A primaryColor of -1 means no swatch colour, so the controls bar keeps its background. The
     * text colour always goes to applyToolbarTheme, which treats -1 as "resolve from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(com.norterio.anittaatencion.R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Builds the two managed dialogs. Their contents are filled in onPrepareDialog, which runs
     * each time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog's view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case IDS_DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.norterio.anittaatencion.R.layout.audio_track_info, null);
                Dialog d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK and on cancel keeps a recreated
                                // activity from treating the dialog as still open.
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
                return d;
            }

            // Indeterminate spinner shown while track metadata is fetched; the fetch itself starts
            // in onPrepareDialog.
            case IDS_DIALOG_TRACK_HTML: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling drops the running task and the pending item. Removing the dialog
                // makes the next showDialog build and prepare it anew.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(IDS_DIALOG_TRACK_HTML);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    private View trackInfoView;

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * spinner dialog. Both run on every showDialog call for their id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set and its view exists.
        if (id == IDS_DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(com.norterio.anittaatencion.R.id.title_text);
            // An empty title falls back to the track_has_no_title string.
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.norterio.anittaatencion.R.string.track_has_no_title));
            View heading = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.artist_heading);
            View v = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(com.norterio.anittaatencion.R.id.artist_text);
            // The artist, album, year, listener-stats and description sections each hide their
            // heading, divider line and text together when their value is null or empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (v != null)
                    v.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.album_heading);
            v = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(com.norterio.anittaatencion.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (v != null)
                    v.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.year_heading);
            v = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(com.norterio.anittaatencion.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (v != null)
                    v.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.shoutcast_heading);
            v = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(com.norterio.anittaatencion.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (v != null)
                    v.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.description_heading);
            v = trackInfoView.findViewById(com.norterio.anittaatencion.R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(com.norterio.anittaatencion.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out the text;
                    // trackInfoScrollY is 0 for a new dialog and the saved offset after
                    // recreation.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.norterio.anittaatencion.R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (v != null)
                    v.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == IDS_DIALOG_TRACK_HTML) {
            // Three fetch paths lead to showTrackInfoDialog. Live streams use MetadataTask with a
            // stream-info listener, assets use AssetInfoTask on the asset's file descriptor, and
            // any other track uses StreamMetadataTask.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml is not fetched again; the dialog
                    // opens with empty metadata.
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask t = new MetadataTask(new Audio533094_StreamInfoListener(this, item));
                        trackInfoTask = t;
                        t.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfoDialog(item, TrackMetadata.empty());
                }
                else {
                    trackInfoItem = item;
                    // Shared by the asset and remote paths. Good metadata fills the dialog, and
                    // bad HTML is recorded in lastBadHtml before an empty dialog is shown.
                    OnMetadataAvailableListener listener = new OnMetadataAvailableListener() {
                        @Override
                        public void onMetadataAvailable(TrackMetadata metadata) {
                            showTrackInfoDialog(item, metadata);
                        }

                        public void onBadHtmlReceived(String errorMessage, String html) {
                            lastBadHtml = html;
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed with the playlist's
                    // asset folder when it has one. For example, folder "music" and URI "a.mp3"
                    // give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folderName = playlist.assetFolder;
                            if (folderName != null && !"".equals(folderName))
                                assetName = folderName + "/" + assetName;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending fetch is dropped and an
                            // error is shown. removeDialog(IDS_DIALOG_TRACK_HTML)
                            // then discards the spinner.
                            e.printStackTrace();
                            // Clearing the task and item here means a later cancel of the spinner
                            // finds nothing to cancel.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The error dialog is posted through the handler, and its OK button
                            // removes the spinner dialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder b = new AlertDialog.Builder(Audio533094.this)
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setMessage(getString(R.string.error_getting_track_info, item.title))
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        removeDialog(IDS_DIALOG_TRACK_HTML);
                                                    }
                                                });
                                        b.show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder b = new AlertDialog.Builder(Audio533094.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setMessage(R.string.error_lost_track_info_item)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(IDS_DIALOG_TRACK_HTML);
                                    }
                                });
                        b.show();
                    }
                });
            }
        }
    }

    /**
     * The item id is the playlist index and the group id selects the action, as set up in
     * onCreateItemContextMenu. Every handled group, and every group that falls through to the
     * break, ends by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no playlist index and goes to the base class.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info sets trackInfoItem before showDialog, because onPrepareDialog reads that
            // field to start the fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                Audio533094 activity = this;
                if (activity.playlist != null) {
                    AudioItem playlistItem = activity.playlist.getItem(selectedIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        trackInfoItem = playlistItem;
                        // Its onPrepareDialog fetches info for
                        // trackInfoItem, so that field must be set first.
                        showDialog(IDS_DIALOG_TRACK_HTML);
                    }
                }
                break;
            // The three sound actions share one path. Without WRITE_SETTINGS the system settings
            // screen is requested first, and onActivityResult continues the flow. With it, the
            // storage-permission step runs at once.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CODE_REQUEST_SET_RINGTONE, selectedIndex);
                        return true;
                    }
                    setSoundWithPermission(CODE_REQUEST_SET_RINGTONE, selectedIndex);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CODE_REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
                        return true;
                    }
                    setSoundWithPermission(CODE_REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (showAlarmOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(CODE_REQUEST_SET_ALARM_SOUND, selectedIndex);
                        return true;
                    }
                    setSoundWithPermission(CODE_REQUEST_SET_ALARM_SOUND, selectedIndex);
                    return true;
                }
                break;
            // Shares a text line built from the selected item, with the app label as a fallback. A
            // missing playlist or item shows a toast with the matching error string.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (showShareOption) {
                    int stringId = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(selectedIndex);
                        if (playlistItem != null) {
                            String shareText = buildNowPlayingText(playlistItem);
                            // The fallback text names the app through the label resolved into
                            // appLabelRes.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            stringId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        stringId = R.string.error_no_playlist;
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    else
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            }
            // Both play groups start the selected track the same way as a row tap.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_NOW:
                playTrackAt(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing.
            case CONTEXT_MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // Cancel rewinds the selected track. The player seeks to 0 when that track is the one
            // it plays, and the cache service's stored progress for the URI is reset to 0 either
            // way.
            case CONTEXT_MENU_GROUP_CANCEL: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        handled = true;
                    }
                    // The rows are redrawn so the reset progress shows. Without an adapter,
                    // control falls to the break and the method still returns true.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Caches a track that is cacheable and not a live stream. A bound cache service
            // downloads it directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts the
            // service.
            case CONTEXT_MENU_GROUP_CACHE_TRACK: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(playlistItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly through a bound service, or otherwise through a
            // DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE_TRACK_FILE: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(playlistItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Removing from the download queue needs a bound cache service; without one the action
            // does nothing.
            case CONTEXT_MENU_GROUP_REMOVE_FROM_QUEUE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Queues a download of the selected track together with a PendingIntent that plays it
            // from this playlist when the download ends. That PendingIntent also carries a second
            // PendingIntent which reloads the saved playlist for the service.
            case CONTEXT_MENU_GROUP_PLAY_TRACK_REMOTELY: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(selectedIndex);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next().
                        // PendingIntents whose intents differ only in extras and share a request
                        // code would otherwise be treated as the same one.
                        int reqId = RequestCodes.next();
                        Playlist controllerPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                        if (controllerPlaylist != null)
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", controllerPlaylist.playlistId);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX", Audio533094_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                        // The load intent names the same JSON file that onCreate loads, so the
                        // service can rebuild this exact playlist.
                        Intent loadIntent = Audio533094_PlaylistManager.createLoadIntent(this, "Audio533094_playlist.json");
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // When the PendingIntent cannot be created, a toast reports that the audio
                        // service could not be started.
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is queued directly with
                            // autoplay set; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playlistItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                                intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the base class; all other paths reach the closing return true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives into
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Called by the metadata listeners. It clears the pending fetch at once and does the dialog
     * work in a runnable posted to the handler.
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        // The posted runnable removes the spinner, fills the trackInfo fields and shows the info
        // dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the spinner before the track info dialog is opened.
                    removeDialog(IDS_DIALOG_TRACK_HTML);
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections; only the title, listener stats and description can show.
                    String shoutcastInfo = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // With usable metadata the song title goes under the track title, separated by
                    // a blank line. For example, "Radio" with song "Tune" becomes "Radio", an
                    // empty line, then "Tune".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status reads as online, zero as offline. Listener counts and
                        // bitrate then follow on separate lines.
                        builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastInfo = builder.toString();
                    }
                    else
                        trackInfoTitle = item.title;

                    // The listener stats go into the shoutcast section, which stays hidden when
                    // the block is empty.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(IDS_DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Decides whether the device counts as a phone for ringtone purposes. It is true when the
     * TelephonyManager is unavailable or reports any phone type other than PHONE_TYPE_NONE.
     */
    private boolean isGsmPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        int phoneType = manager.getPhoneType();
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Maps the three RingtoneManager types to their user-facing names for toasts. Any other value
     * throws IllegalArgumentException, so callers pass only those three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts; neither result changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ; // Nothing to do on success.
            }
            else if ("com.norterio.anittaatencion.SetRingtoneService.ERROR".equals(action)) {
                ; // Nothing to do on error.
            }
        }
    }

    /**
     * Codes 1 to 3 double as runtime-permission request codes and as pendingRequestCode values;
     * onRequestPermissionsResult switches on them.
     */
    private static final int CODE_REQUEST_SET_RINGTONE            = 1;
    private static final int CODE_REQUEST_SET_NOTIFICATION_SOUND  = 2;
    private static final int CODE_REQUEST_SET_ALARM_SOUND         = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. It is kept apart
     * from 1 to 3 so onActivityResult cannot mistake it for a sound request.
     */
    private static final int CODE_REQUEST_WRITE_SETTINGS          = 50;
    /**
     * The track info callback and runnable classes use these values as literals, so they must
     * change together.
     */
    private static final int IDS_DIALOG_TRACK_INFO = 2;
    private static final int IDS_DIALOG_TRACK_HTML = 3;
    /**
     * Group ids for context-menu actions. They must be unique among the groups, because
     * onContextItemSelected switches on the group id alone.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_REMOTELY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_QUEUE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_TRACK_FILE = 19;
    /**
     * True while the cache connection is up; cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. Cache actions check it and fall back to starting the cache
     * service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set on connect and cleared in onDestroy. Almost every control checks it for null, since
     * clicks can arrive before binding completes.
     */
    private AudioService audioService;

    /**
     * Looks the view up on first use and caches it. The blinker and resetBlinker use that cached
     * currentTimeView.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Second step of the sound flow. It records the pending request and checks storage permission.
     * Without the permission it asks for it, after a rationale dialog if the platform asks for
     * one, and onRequestPermissionsResult finishes the work. With the permission it starts the
     * ringtone service at once and clears the pending state.
     */
    private void setSoundWithPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK requests the permission using pendingRequestCode, which
            // was set to requestCode just above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio533094.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default :
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // Requested directly with the same code, so the result lands in the matching case
                // of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio533094.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes outside 1 to 3 start nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case CODE_REQUEST_SET_RINGTONE :
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CODE_REQUEST_SET_NOTIFICATION_SOUND :
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CODE_REQUEST_SET_ALARM_SOUND :
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Dismissing with back or by
     * touching outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS permission needs no runtime grant, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and for ringtones that the device is a phone.
     * It then starts SetRingtoneService with the item, its asset folder and the sound type. Each
     * failed check shows its own toast.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Live streams cannot become a sound of any type; the toast names the type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The asset folder travels with the item so the service can locate
                        // asset-based tracks.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        serviceIntent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share line as the title followed, in parentheses, by whichever of subtitle,
     * episodeIndex and episodeCount are non-empty, comma-separated and in that order. The URI is
     * appended for remote items, and the whole line is wrapped in the listening_to string. For
     * example, title "Song", subtitle "Disc", an empty episodeIndex and episodeCount "3" give
     * "Song (Disc, 3)".
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            // Without a title, only a non-empty URI is used; a null item or one with neither
            // yields just the wrapped empty text.
            if (item.title != null && item.title.length() > 0) {
                builder.append(item.title);
                boolean gotAlbum = item.subtitle != null && item.subtitle.length() > 0;
                boolean gotArtist = item.episodeIndex != null && item.episodeIndex.length() > 0;
                boolean gotYear = item.episodeCount != null && item.episodeCount.length() > 0;
                // The parentheses are added only when at least one of the three fields is present,
                // so a bare title stays unadorned.
                if (gotAlbum || gotArtist || gotYear) {
                    builder.append(" (");
                    if (gotAlbum) {
                        builder.append(item.subtitle);
                        if (gotArtist) {
                            builder.append(", ");
                            builder.append(item.episodeIndex);
                            if (gotYear)
                                builder.append(", ").append(item.episodeCount);
                        }
                        else if (gotYear)
                            builder.append(", ").append(item.episodeCount);
                    }
                    else if (gotArtist) {
                        builder.append(item.episodeIndex);
                        if (gotYear)
                            builder.append(", ").append(item.episodeCount);
                    }
                    else if (gotYear) {
                        builder.append(item.episodeCount);
                    }
                    builder.append(")");
                }
                // The remote URI is appended only on the titled path, after a space.
                if (item.isRemote()) {
                    if (builder.length() > 0)
                        builder.append(" ");
                    builder.append(item.uri);
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                builder.append(item.uri);
        }
        return getString(R.string.listening_to, builder.toString());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the options menu. It pins share as an always-shown action with its icon, keeps the
     * refresh item only when needRefresh is set, and starts a spinner that was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // refreshMenuItem is captured here, so startRefreshAnimation can swap its view from now
        // on.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown and checks the shuffle and repeat sub-items that match the
     * persisted modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        com.norterio.anittaatencion.R.id.shuffle_mode_off : com.norterio.anittaatencion.R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // OFF and any unexpected repeat mode both check the off item.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode checkRepeatMode = getRepeatMode();
                MenuItem item = null;
                switch (checkRepeatMode) {
                    case ONE_TRACK:
                        item = repeatMenu.findItem(com.norterio.anittaatencion.R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatMenu.findItem(com.norterio.anittaatencion.R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        item = repeatMenu.findItem(com.norterio.anittaatencion.R.id.repeat_mode_off);
                        break;
                }
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items. Unhandled ones fall through to the base class, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt,
                // so refreshPlaylistView can restore the position after the expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text prefers the service's now-playing text when the player is prepared
            // and that text is not the no_track string, adding the stream URI for remote items.
            // Otherwise it is built from the playlist's current item, and the app label is the
            // last fallback.
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += streamItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                // Any path that produced no text falls back to the app label.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Menu shuffle changes pass a null message, so no toast is shown, unlike the shuffle
            // button.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode onMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(onMode, null);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode offMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(offMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * True only when the service is bound and its playlist isSameAs the activity's. It gates the
     * transport buttons, the seek bar and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist. It then
     * restores the saved scroll position and may start auto-play.
     */
    void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533094));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // listIndex is the row saved by savePlaybackState in this activity's own preferences; it
        // defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play needs both the playlist and a bound service; without the service the request
        // stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. For example, a service paused
                // on this playlist does not restart, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Returns early and keeps autoPlayPending untouched when no auto-play is pending.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            // Cleared once a service was present to decide against, whether or not playback
            // started.
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's private preferences. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row was fully visible, and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); // Won't always get this, but try anyway.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists;
                        // the scroll index is written regardless.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, kept apart from the per-activity preferences that hold the scroll
     * index; the shuffle and repeat modes live here.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, so the playlist and service fallbacks below apply
     * only when the preferences object is null. valueOf throws IllegalArgumentException on a
     * stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode with REPEAT_MODE and an OFF default; the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling each when
     * turning shuffle on, then redraws the icon, persists the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when it is not in the same order as
                // ours. When both names refer to one instance, that check keeps the list from
                // being shuffled a second time.
                if (playlist == null || !servicePlaylist.isSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Persisted with commit, so the next getShuffleMode call reads the new value.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Sets the mode on the service through its setter and on the playlist field, then redraws the
     * icon, persists the mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * SHUFFLE only switches the tint to primaryTint and keeps the current drawable. SEQUENTIAL and
     * any other mode reset the plain shuffle drawable with secondaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(com.norterio.anittaatencion.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with primaryTint. OFF and any other mode use the plain drawable with secondaryTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(com.norterio.anittaatencion.R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.norterio.anittaatencion.R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
     * manager saves that current playlist to the named JSON file. The result comes back as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533094.PlaylistManager.action.SAVE", null, this, Audio533094_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533094_playlist.json");
        Audio533094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a base playlist from the playlist path with the persisted modes and this class's name
     * as its id, and seeds it into the manager. It then asks the manager to expand it from the
     * track resource arrays and save afterwards. The outcome arrives as PLAYLIST_EXPANDED or an
     * ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533094_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio533094/playlist_974013_245788_533094";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        // Built from the path only, unlike the resource-based build in onCreate, which also reads
        // the track arrays.
        Playlist oldPlaylist = expander.build();
        Audio533094_PlaylistManager.setCurrentPlaylist(oldPlaylist);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533094_track_files);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533094_track_titles);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533094_track_descriptions);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533094_track_types);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533094_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts a progress view in place of the refresh item. If the menu item does not exist yet,
     * progressPending is set instead and onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    void startRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            start = false;
        }
        progressPending = start;
    }

    /**
     * Restores the refresh item's normal view and clears any pending start, so a spinner requested
     * before the menu existed is also dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Re-syncs the seek bar, times, title and play/pause buttons with the service. When the
     * service is not playing this playlist, everything is reset to the idle state.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, because onStop nulls the seek bar field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration, position and title are only asked of the service once it is prepared;
                // until then the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when no title view is cached, when
                    // no status text is known, or when it still shows no_track. A title set by an
                    // error broadcast is left in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // -1 from the service means position unknown; the bar and text then show 0.
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progressUpdater chain while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);  // update timer progress again after delay
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek the player, and only while it still plays this
                // playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play/pause follow the service's playing flag, with updatePlayPauseButtons
                // rechecking that the playlist matches.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Nothing playing
                seekBar.setEnabled(false);
                // The idle state stops the blinker and redraws the rows, so no row keeps showing a
                // playing or paused marker.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist, and
     * play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the blink and forces the time text visible, so a blink stopped on a hidden tick does
     * not leave the time invisible. Nothing happens before the time view has been looked up.
     */
    void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();  // Stop animation
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First step of the sound flow on API 23 and later. It records the pending request and
     * explains why settings access is needed. OK opens the system screen for this app, whose
     * result returns to onActivityResult as CODE_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int settingCode, int itemIndex) {
        pendingRequestCode = settingCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        // The screen is opened for this app's package through the package: URI.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
                        startActivityForResult(intent, CODE_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default :
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Cancels any metadata fetch and stops the blinker before teardown. audioService is dropped
     * here, while unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode here is the 1 to 3 code given to requestPermissions, and pendingItemIndex
        // holds the playlist index. The pending state is cleared afterwards whatever the outcome.
        // That includes a denied permission and an empty grantResults array.
        switch (requestCode) {
            case CODE_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CODE_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CODE_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            // Codes other than the three sound requests go to the base class, although the pending
            // state is still cleared afterwards.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Ads are reloaded on restart only for a playlist that comes from the manager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdManager.reload();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fetch, the dialog contents and scroll offset, the menu spinner state
     * and the title, under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending. Its presence on restore sets the playlist cache
        // age to 0 in onCreate.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown. Otherwise no offset
        // is stored, and a restore reads the default of 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once and registers the three local receivers, each only if not
     * already registered. It then refreshes the controls so they reflect the player even before
     * the connection completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read from PodcastPreferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries player type 0. Binding with BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered here and unregistered in onStop, so broadcasts sent while the
        // screen is stopped are missed. The refreshPlayerUi call at the end of this method catches
        // up on them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // The playlist receiver must be in place before a LOAD or EXPAND result arrives. Results
        // that come while the screen is stopped are lost.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.anittaatencion.Audio533094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // At this point the service may not be bound yet, in which case this draws the idle state
        // until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the service, unregisters every receiver, and drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves are not started together.
        if (playlistExpandable && !Audio533094_PlaylistManager.isSaving(this))
            savePlaylist();
        // cancel(true) interrupts the cache pass and suppresses its onPostExecute list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only a completed binding is unbound; both flags are cleared so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // The cached title view and seek bar are dropped, so they are looked up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the playback service's state, position, text and error broadcasts to the controls.
     * Every broadcast is ignored while the service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check is made before reading any extra, so broadcasts about another screen's
            // playlist cannot change this one.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
                intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the bar, time, buttons and blink. It blanks the title unless
                    // it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();  // Start blink animation on the time text view.
                        }
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    }

                    // Preparing already shows the pause button and the new track's title while the
                    // bar sits at 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPos = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            }
            else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
                boolean empty = text == null || text.length() == 0;
                if (empty) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action))
                ; // Track changes are reported through the state broadcasts.
            else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
                // Any error message replaces the track title; a missing message leaves the title
                // as it was.
                String message = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }
}
