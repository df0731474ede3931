/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView with
 * play, pause, previous, next, shuffle and repeat controls, and drives playback through a bound
 * AudioService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio533118_PlaylistManager to load it, and that answer arrives later through
 * PlaylistManagerReceiver. onStart binds the service and registers the local broadcast receivers,
 * and onStop saves, unbinds and unregisters them. The playlist and audioService fields are the
 * shared state: onServiceConnected and syncServicePlaylist decide which Playlist object both sides
 * use, and most UI updates first check isPlayingCurrentPlaylist. Context menu entries carry the
 * row index as item id and the action as group id, and lead to sound-setting permission chains,
 * sharing, cache actions and a track info lookup shown through managed dialogs 3 and 2.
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.concurrent.TimeUnit;

/**
 * Listens for clicks on the control buttons and receives row taps and row context menu requests
 * from PlaylistAdapter, so user actions on the list end in playTrack, onCreateItemContextMenu or
 * onContextItemSelected.
 */
public class Audio533118 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One ParentChecker is shared by every instance of this screen; isParentReachable asks it with
     * the key material.
     */
    static private AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet. onCreate fills it from ResourceUtils.getDefaultValue only while it
     * is still -1.
     */
    int appLabelRes = -1;
    /**
     * The six trackInfo strings hold the text shown in track info dialog 2. fillStreamTrackInfo
     * writes them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
     * across recreation. An empty or null artist, album, year, shoutcast or description string
     * hides its row, while an empty title shows the no-title text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. onSaveInstanceState captures it only
     * while the dialog is showing, onPrepareDialog scrolls back to it after filling the
     * description, and showTrackInfo resets it to 0 for a fresh result.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being looked up. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to start the lookup, and showTrackInfo, the progress dialog's
     * cancel and onDestroy clear it. It is saved as GettingTrackInfo, so a lookup cut short by
     * recreation starts again and counts as track info showing in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The lookup task started by onPrepareDialog for dialog 3; it is cancelled with interruption
     * allowed when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Stream uri for which isNewBadHtml returns false, which makes onPrepareDialog skip the
     * network lookup and show an empty result instead. Declared volatile, so a write made on
     * another thread is seen by the main thread; it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. onPrepareDialog fills dialog 2 only
     * while it is true, and onCreate uses the restored value to load the playlist with a max age
     * of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It starts as the list built from resources or loaded by the
     * manager, can be replaced by the service's own instance in onServiceConnected when isSameAs
     * holds, and is replaced again on each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast that
     * carries a list.
     */
    private Playlist playlist;
    /**
     * Service object taken from the binder's serviceRef; null until the first connection and set
     * back to null in onDestroy. onServiceDisconnected clears only serviceBound, so this reference
     * stays set after a disconnect.
     */
    private AudioService audioService;
    private CacheRequest cacheState;
    /**
     * When set, cache actions call the service directly; while it is null, the download and delete
     * actions start AudioCacheService with an intent instead, and cancelling a download is
     * skipped.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null. The null checks in onStart
     * keep a second start from registering one twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and row index carried through the
     * permission dialogs and system screens, whose answers come back in separate callbacks. -1
     * means nothing pending; every end of the chain, granted or refused, resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Root view of dialog 2, inflated in onCreateDialog and null until that dialog is first
     * created. onPrepareDialog and onSaveInstanceState search it for the rows and the ScrollView.
     */
    private View trackInfoView;
    /**
     * Looked up again on each updatePlaybackUi and dropped in onStop; progressUpdater and
     * POSITION_CHANGED do nothing while it is null.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint for active controls; inactiveIconColor tints shuffle and repeat when they are off. Both
     * keep their initial value until applyThemeColors assigns them.
     */
    private int iconColor = -1 ^ (1 << 29);
    private int inactiveIconColor = -1 ^ (1 << 29);
    /**
     * serviceBound is set only in onServiceConnected. serviceBindRequested stops onStart from
     * binding again while a bind is already under way, and onStop clears both after unbinding.
     * onServiceDisconnected clears serviceBound but leaves serviceBindRequested set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Result of Playlist.isExpandable on the track types and files arrays. When true, the playlist
     * goes through the manager's load, expand and save steps, the refresh menu action is kept,
     * onStop saves the playlist and onRestart reloads ads; when false, the list is built straight
     * from resources.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheTask;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * shareMenuShown decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * When true, track 0 plays once both the playlist and the service are available. onCreate sets
     * it to false, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshAnimating records that
     * the refresh spinner was asked for before the menu item existed, so onCreateOptionsMenu can
     * start it; it is saved as StartProgressWhenActionReady.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    /**
     * Refresh item from the last onCreateOptionsMenu, or null when the menu is not built yet or
     * the action was removed; startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Views looked up lazily on first use. trackTitleView is reset to null in playTrack and
     * onStop, which makes the next setTrackTitle look it up again and also tells updatePlaybackUi
     * to rewrite the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the next titleBlinker tick applies to the current time view; it is flipped after
     * each tick so the view alternates.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it is
     * tied to the main thread and runnables posted from lookup callbacks run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved as
     * StatusText. Several paths compare it with the no_track string to decide whether the shown
     * title may be replaced.
     */
    private String statusText;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, whichever first finds both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService. On connect it refreshes the UI, decides which Playlist
     * object the activity and the service share, runs any pending auto-play and repaints the mode
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; serviceRef.get() can return null,
            // which is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects whatever playlist the
            // service already held.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused track of this playlist restarts the blinking time display that the
                // Paused broadcast would otherwise have started.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Playlist reconciliation. If the service has no playlist or an empty one, ours is
            // handed over. If the service's list isSameAs ours, the activity adopts the service's
            // instance. Otherwise the service keeps playing its own different list and nothing is
            // handed over.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist;
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        // Hand-overs here also set activePlayerType to 0 and turn casting off, the
                        // same pair that playTrack and the context menu playback actions use.
                        if (servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                        } else if (playlist.isSameAs(servicePlaylist)) {
                            // From here on the activity and the service share one Playlist object,
                            // and matches checks in syncServicePlaylist depend on that.
                            playlist = servicePlaylist;
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                    }

                    // An explicit auto-play track wins over autoPlayPending. For example, an
                    // AutoPlayTrack extra of 2 plays row 2 and resets autoPlayTrack to -1, so a
                    // reconnect does not replay it. This runs only when the playlist already
                    // exists; otherwise refreshPlaylistAdapter does it once the list arrives.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // the mode preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and
            // serviceBindRequested stays set.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. On disconnect it clears the bound flag and
     * cacheState.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // selectFile runs before mergeFromCache, and the merge is given this screen's own
            // cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromCache("Audio533118_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };
    /**
     * Blinks the current time view while playback of this playlist is paused: the Paused broadcast
     * and onServiceConnected start it, and resetTitleBlink stops it and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service, then reposts itself one second
     * later for as long as the service reports playing. The chain ends by itself when playback
     * stops or when the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            String currentTimeText;
            // A position of -1 is shown as 0:00 instead of being formatted.
            if (position != -1) {
                seekBar.setProgress(position);
                currentTimeText = TimeFormatter.format(position);
                setCurrentTime(currentTimeText);
            } else {
                seekBar.setProgress(position);
                currentTimeText = "0:00";
                setCurrentTime(currentTimeText);
            }

            // Posting on the seek bar ties the next tick to that view; once onStop drops the
            // field, the following tick returns early.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the share text for a row. With a title it gives the title, then artist, album and
     * year in parentheses, read from subtitle, episodeIndex and episodeCount, with empty ones left
     * out. For example title Song, subtitle Band, empty episodeIndex and episodeCount 1999 give
     * Song (Band, 1999). Remote items get a space and the uri added. Without a title the uri alone
     * is used; the result is always wrapped in the listening_to string, even when the name is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = item.title;
                String artist = item.subtitle;
                String album = item.episodeIndex;
                String year = item.episodeCount;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item with neither title nor uri leaves the name empty.
                String uri = item.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        nowPlaying = item.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First half of the set-as-sound chain, called once writing system settings is allowed. It
     * records the request, then checks storage write permission. If a rationale is due, a confirm
     * dialog asks first and its OK sends the system request; if not, the system request goes out
     * directly. Either way the answer arrives in onRequestPermissionsResult, which maps the same
     * codes 1, 2 and 3. With the permission already held, setAsSound runs at once.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the recorded field as the request code, which at this point
                                // holds the code passed in when the dialog was shown.
                                ActivityCompat.requestPermissions(
                                        Audio533118.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, abandons the request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button abandons the request in the same
                        // way.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                };
                // The same listener serves both buttons; its switch tells them apart by which.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(
                        Audio533118.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }

        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            // Another code does nothing here but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // Fills the track info fields from a stream lookup result.
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcastText;
        // Compared by reference with TrackMetadata.empty(). Any other instance, even one with no
        // data, is formatted.
        if (result != null && result != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, for example
            // Radio, a blank line, then Tune. An empty song title leaves just the item title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // Five lines: online or offline status (any nonzero status counts as online),
            // current and unique listeners, peak listeners, max listeners, then bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            // A null result or the empty marker gives a plain title and an empty shoutcast text,
            // which hides that row in the dialog.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Artist, album and year are blanked for every stream result, so dialog 2 hides those
        // rows; the description comes from the item.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a finished lookup. The task and pending item are cleared at once, on the calling
     * thread; the dialog work is posted to mainHandler, where the progress dialog is removed, the
     * fields are filled, the scroll offset is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely rather than just
                    // dismissing it, so the next showDialog(3) builds a new one.
                    removeDialog(3);
                    fillStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog(2) leaves the dialog
                    // unfilled while it is false.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable tinted inactive; SHUFFLE keeps the current drawable
     * with the active tint; any other mode falls to default, which tints inactive and returns
     * before the shared tint step.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, repaints the icon, stores the mode and shows the
     * message. The stored value is what getShuffleMode returns from then on, and so what the
     * icons, menus and later playlist loads use.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The activity's list was shuffled first; the service's list is shuffled too only when
        // there is no activity list or isSameOrder reports a different order, so a service list
        // already in the activity's order is not reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the new mode is stored before the toast appears and
        // before any later getShuffleMode call.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable with
     * the active tint, and ALL_TRACKS the repeat drawable that likewise ends with the active tint
     * after the switch. Unknown modes tint inactive and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, repaints the icon and
     * stores it under REPEAT_MODE. The options menu passes null, so only the repeat button's cycle
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share the caller's listener; dismissing by back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this activity's
     * playlist; otherwise the play button shows. Both views are looked up lazily and left alone if
     * absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new. A null uri is never new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shown when the system reports that this app may not write settings. OK opens the system's
     * manage-write-settings screen for this package with request code 50, and onActivityResult
     * picks the chain up there; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: data uri points the settings screen at this app rather than
                        // at the full list of apps.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the new playlist to the service, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over. A service that has no
        // playlist yet gets the new list straight away.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The comparison uses the playlist field, which both shown callers have already
                // pointed at newPlaylist. When the service's list does not match it, the service
                // keeps its own list unless isSameAs says it is the same list as the new one; in
                // that case the current track position is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept if it still points at the item being played.
                    // Otherwise the current item is searched for in the new list by item, then by
                    // uri. For example, a track at index 4 in the old list that sits at index 6 in
                    // the new list ends with index 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new list, such as -1 when nothing was
                    // found, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list reports the same state as the list
                // it replaces.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached both after the index carry-over and when the service's list already matched,
            // so the service ends up holding newPlaylist in both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.activePlayerType = 0;
        }
    }

    /**
     * One Toast instance is reused, so each message updates it rather than creating a new toast.
     * Null or empty messages show nothing.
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
     * Tints the control strip. A color of -1 means derive it from the toolbar theme's text color;
     * if no toolbar theme resolves, iconColor keeps its previous value. Called from onCreate with
     * -1 and again from onToolbarSwatchReady with the toolbar's foreground color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        // The inactive tint comes from ThemeUtils.getInactiveColor with the toolbar theme, or
        // equals iconColor when there is none.
        inactiveIconColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        // Shuffle and repeat are tinted inactive here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon set the mode colours when the service connects.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * holds an item, the item is not a live stream, and that a ringtone is set only on a device
     * with telephony. Each failed check ends with its own toast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only after every check passes is SetRingtoneService started with the item,
                    // the playlist's asset folder and the RingtoneManager type;
                    // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the row in the activity's playlist first, so the service receives the list with the
     * right current index. With no service reference, only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service
        // reference is set: the list is handed over and the play action is sent with TRACK_INDEX.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next updatePlaybackUi to rewrite the title for the new track.
            trackTitleView = null;
            // Without a bound service it also binds, and the UI refresh then happens in
            // onServiceConnected rather than here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String text) {
        // Recorded before touching the view, so statusText is current even when the layout has no
        // title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The EXPAND intent
     * names the files, titles, descriptions and types arrays and the JSON file to write, and asks
     * for a save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533118.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533118_PlaylistManager.class);
        // The expander carries the path, load mode, stored modes and this class name as playlist
        // id; the built list is set as the manager's current playlist before the intent goes out.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio533118/playlist_974013_245788_533118";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio533118_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533118_track_files);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533118_track_titles);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533118_track_descriptions);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533118_track_types);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533118_playlist.json");
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row saved under listIndex. If the service is
     * present it also runs a pending auto-play.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533118));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's own preferences, written by savePlaybackState; a
        // missing key scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused and not the same
                // list. For example, paused on this very list gives false and nothing starts, so a
                // paused track is not restarted; stopped gives true whatever list the service
                // holds.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The explicit track is consumed even when playback was not started, so it is not
                // retried later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is missing. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // The playlist and then the service are consulted only when no preferences object was
        // returned.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is
     * missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index.
     * Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and is stored as 0 so the later scroll has a valid
            // target.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is set and its playlist isSameAs the activity's; this is the
     * guard before most UI updates and before previous and next go to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     * A false result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view. Without a menu item yet, refreshAnimating is
     * set so onCreateOptionsMenu starts it once the item exists; when applied here, the flag is
     * cleared.
     */
    void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            pending = false;
        } else {
            pending = true;
        }

        refreshAnimating = pending;
    }

    /**
     * Restores the plain refresh item, if any, and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service plays this playlist the
     * seek bar is enabled, and if the player is prepared it gets the duration as max, the current
     * position and time, the total time and a progress tick. Otherwise every control is reset to
     * zeros and no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is unknown, no status was set or
                    // the status is no_track, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself while playing, so one post here starts
                        // the one-second refresh.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act; progress set by the code itself is ignored.
                        // The seek goes to the service only if it still plays this playlist, but
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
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
            resetTitleBlink();
            // Redrawing lets the rows drop any playing state they showed.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the playlist as the manager's current one before sending SAVE, so the service finds the
     * list to write to Audio533118_playlist.json. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533118.PlaylistManager.action.SAVE", null, this,
                Audio533118_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533118_playlist.json");
        Audio533118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blinking and leaves the time visible, whatever phase the blink was in.
     */
    void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The row index goes in as the item id and the action as the
     * group id, which onContextItemSelected decodes: 6 track info, shown only for a non-null item,
     * 1 ringtone, only with telephony, 2 notification, 3 alarm and 4 share, each behind its flag.
     * A missing playlist or an invalid index gives no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        int groupId;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            groupId = 6;
            menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        int order = 0;
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                groupId = 1;
                menu.add(groupId, index, order, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            groupId = 2;
            menu.add(groupId, index, order, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            groupId = 3;
            menu.add(groupId, index, order, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            groupId = 4;
            menu.add(groupId, index, order, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533118_activity_title);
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed and a
     * request is pending, the chain continues with the storage permission step; if not, the
     * request is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play hands the playlist to the service and plays its current
     * index, or 0 with no playlist. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Previous and next go to the service only when it plays this list; otherwise they
            // just move the local selection and redraw the rows, so the next play starts from
            // there.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);

                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }

                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }

                break;
        }
    }

    /**
     * Handles a row's context menu choice; the item id is the row index and the group id selects
     * the action. Most cases return true themselves; case 11 on success and cases 14 and 15 break
     * out to the analytics calls at the end. Unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Groups 1 to 3 first make sure the app may write system settings, then ask
                    // for storage permission, passing the sound type as request code.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                return true;

            // Shares a row as plain text built by buildNowPlayingText, falling back to
            // listening_to with the app label when that is empty. A missing playlist or item shows
            // an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                        R.string.listening_to,
                                        ResourceUtils.getLabel(this, appLabelRes)
                                );
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }

                return true;

            // Starts a track info lookup: the item is kept in pendingItem and the progress dialog
            // shown, whose onPrepareDialog starts the task.
            case 6:
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            case 11:
                if (playlist != null) {
                    AudioItem audioItemtoCache = playlist.getItem(index);
                    if (audioItemtoCache != null) {
                        if (audioItemtoCache.isCacheable() && !audioItemtoCache.type.isLiveStream()) {
                            // Each download-then-play request gets a fresh request code from
                            // RequestCodes. With flags 0, a PendingIntent that matches an existing
                            // one by request code and intent comes back as the existing one with
                            // its old extras, so a shared code could replay an earlier track
                            // index.
                            int requestCode = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String title = audioItemtoCache.title;
                            // The play request carries the row, player type 0, the playlist id,
                            // the manager's action prefix and, when non-empty, the title.
                            Intent playIntent = new Intent(
                                    "com.norterio.anittaatencion.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );

                            playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", cachePlaylist.playlistId);
                            }

                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio533118_PlaylistManager.getActionPrefix());

                            if (title != null) {
                                if (!title.isEmpty()) {
                                    playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                                }
                            }

                            Intent loadPlaylistIntent = Audio533118_PlaylistManager.createLoadIntent(this,
                                    "Audio533118_playlist.json");
                            // The playlist-load intent gets its own RequestCodes code for the same
                            // reason. It rides inside playIntent so whoever handles the play
                            // request can load Audio533118_playlist.json first.
                            int loadId = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadId, loadPlaylistIntent, 0);
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The play PendingIntent goes with the download request, either
                            // straight to a connected cache service or inside a DOWNLOAD intent
                            // with AUTOPLAY set. A null PendingIntent shows an error toast
                            // instead.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItemtoCache.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    cacheIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI",
                                            audioItemtoCache.uri);
                                    cacheIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }

                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                }

                return true;

            // Download without playing: the same cacheable, non-live check as case 11, handled by
            // the cache service directly or by a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItemtoCache = playlist.getItem(index);
                    if (audioItemtoCache != null) {
                        if (audioItemtoCache.isCacheable() && !audioItemtoCache.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItemtoCache.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                cacheIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI",
                                        audioItemtoCache.uri);
                                cacheIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                }

                return true;

            // Cancelling needs a connected cache service; without one nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItemToCancel = playlist.getItem(index);
                        if (audioItemToCancel != null) {
                            cacheService.cancelDownload(audioItemToCancel.uri);
                            return true;
                        }
                    }
                }

                return true;

            // Both groups play the row through playTrack.
            case 14:
            case 15:
                playTrack(index);
                break;

            // Pause here, and stop in case 17, act only when the row is the current track of the
            // list the service is playing; any other row is ignored.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingSong = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            playingSong = playlist.isCurrentIndex(index);
                        }

                        if (playingSong) {
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingSong = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            playingSong = playlist.isCurrentIndex(index);
                        }

                        if (playingSong) {
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;

            // Restart from the beginning. For the playing row the service seeks to 0 and the
            // cached progress is reset; for any other row only the cached progress is reset, which
            // needs the cache service. The rows are redrawn when something changed.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean needsRefresh = false;
                        boolean playingSong = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            playingSong = playlist.isCurrentIndex(index);
                        }

                        if (playingSong) {
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            needsRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                needsRefresh = true;
                            }
                        }

                        if (needsRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }

                return true;

            // Deletes the row's cached file, through the connected cache service or a DELETE
            // intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItemtoDelete = playlist.getItem(index);
                    if (audioItemtoDelete != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItemtoDelete.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.norterio.anittaatencion.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItemtoDelete.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the screen: inflates the control strip into its stub, wires the buttons, sets up the
     * list, restores saved state, reads the auto-play extra and gets the playlist. The list comes
     * either straight from the resource arrays or, for an expandable list, later from the manager
     * through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533118_activity_title);

        // The stub is replaced by the music_controls layout; if inflation gives null the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            boolean success = stub.inflate() != null;
            if (!success) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = ResourceUtils.getDefaultValue(this);
        }

        // Becomes true when track info was showing or being fetched at save time, and then makes
        // the playlist load use a max age of 0 instead of one day.
        boolean showingTrackInfoState = false;
        if (savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoState = true;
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

            // These three flags restore the refresh action and spinner and the expandable state;
            // when a load is already running below, they are all the screen has until the
            // broadcast arrives.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is switched off at each creation.
        autoPlayPending = false;

        // If the manager is not already loading, an expandable list is requested with LOAD and
        // arrives by broadcast, while a fixed list is built now from the resource arrays and shown
        // at once.
        if (!Audio533118_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio533118_track_types,
                    R.array.Audio533118_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMs = (!showingTrackInfo && !showingTrackInfoState) ? TimeUnit.DAYS.toMillis(1) : 0L;
                Intent loadPlaylistIntent = new Intent(
                        "com.norterio.anittaatencion.Audio533118.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio533118_PlaylistManager.class
                );

                loadPlaylistIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME",
                        "Audio533118_playlist.json");
                loadPlaylistIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMs);
                startService(loadPlaylistIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio533118/playlist_974013_245788_533118";
                Playlist.PlaylistExpander tracksExpander = expander.loadFromResources(
                        this,
                        R.array.Audio533118_track_files,
                        R.array.Audio533118_track_titles,
                        R.array.Audio533118_track_descriptions,
                        R.array.Audio533118_track_types
                );

                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.playlistId = getClass().getName();
                playlist = tracksExpander.build();
                // If the service is not connected yet, auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }

        } else {
            // A load is already running: only the refresh flags and spinner are restored, and the
            // running load's broadcast supplies the list. On a fresh start the flags are
            // recomputed since nothing was saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio533118_track_types,
                        R.array.Audio533118_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Audio533118_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.update();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text colour; onToolbarSwatchReady may
        // later apply the toolbar's own colours.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs once; their content is filled on each showing in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info in the audio_track_info layout and clears showingTrackInfo
            // when closed by OK or cancel.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup and
            // removes the dialog so a later lookup gets a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or removes the share and refresh items according to shareMenuShown and
     * needRefreshAction, remembers the refresh item and starts a spinner that was asked for
     * earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.update();
    }

    /**
     * Cancels any lookup, stops blinking and drops the service reference; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items act only with a playlist, refresh saves the position
     * and starts an expansion, and stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle items leave handled false, so super also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Share text comes from the service when it is prepared: its now-playing text unless
            // that is empty or no_track, plus the uri for a remote item. Otherwise it comes from
            // the playlist's current item through buildNowPlayingText. An empty result falls back
            // to listening_to with the app label.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.isPrepared()) {
                    String artistTitle = audioService.getNowPlayingText();
                    if (artistTitle != null) {
                        if (artistTitle.length() > 0) {
                            if (!artistTitle.equals(getString(R.string.no_track))) {
                                nowPlaying = getString(
                                        R.string.listening_to,
                                        artistTitle
                                );
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }

                            nowPlaying += audioItem.uri;
                        }
                    }

                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(audioItem);
                        }
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                            R.string.listening_to,
                            ResourceUtils.getLabel(this, appLabelRes)
                    );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    /**
     * Saves the list position and track on each pause, so a later refreshPlaylistAdapter scrolls
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                String title;
                // Dialog 2 is left as it is unless showingTrackInfo is set and its view exists.
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null) {
                        if (trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                // Each section shows its heading, separator and text only when its string is
                // non-empty, and hides all three otherwise; the album, year, shoutcast and
                // description sections follow the same pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                break;

            // onPrepareDialog runs each time dialog 3 is shown, including after recreation from a
            // saved pendingItem, so the lookup starts again each time. Streams get a metadata
            // lookup unless their uri equals lastBadHtml; that uri is shown straight away with an
            // empty result. Assets are read through a file descriptor. Everything else goes
            // through StreamMetadataTask.
            case 3:
                // Dialog just got created -- get track details
                final AudioItem item = pendingItem;
                // No item to look up: TrackErrorRunnable is posted instead.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackErrorRunnable(this));
                    }
                } else {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackLoadCallback listener;
                            listener = new TrackLoadCallback(this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            currentTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Non-stream items report through an Audio533118_TrackInfoCallback bound
                        // to this activity and the item.
                        TrackInfoCallback listener = new Audio533118_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Assets are opened under the playlist's asset folder when one is
                                // set; for example folder songs and uri a.mp3 give songs/a.mp3.
                                String trackFolder = playlist.assetFolder;

                                if (trackFolder != null && !"".equals(trackFolder)) {
                                    uri = trackFolder + "/" + uri;
                                }

                                assetTask.execute(getAssets().openFd(uri));
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                // When the asset cannot be opened, the item is shown through
                                // ShowTrackRunnable without a lookup.
                                currentTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowTrackRunnable(Audio533118.this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes, so the menu
     * reflects getShuffleMode and getRepeatMode each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean standardShuffle = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
                int id = standardShuffle ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage permission chain. Codes 1 to 3 call setAsSound with the pending
     * row when the first result is granted; an empty result array, as after an interrupted
     * request, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every code, including those passed to super.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads are reloaded on restart only for an expandable playlist.
     */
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

    /**
     * Marks that a configuration change is retaining the instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back. The pending item is saved only while a lookup is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Refreshes the player type, binds the service unless a bind is done or under way, registers
     * the three receivers with the local broadcast manager and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
        // running yet.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent(
                        "com.norterio.anittaatencion.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
                intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Binding completes later on the main thread, so on a first start this shows the idle
        // state until onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * Undoes what onStart set up: saves an expandable playlist unless a save is already running,
     * cancels any cache sync, unbinds, unregisters each receiver, drops the cached title view and
     * seek bar and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio533118_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no toolbar colour. foregroundColor goes on to applyThemeColors, where -1 means
        // the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // A real toolbar colour also becomes the background of the control strip and is kept
            // in toolbarColor.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each playlist row's cache state with the files on disk and,
     * when the service plays this list, with the current playback state. It returns whether any
     * state changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a check.
         */
        Audio533118 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null) {
                return new Boolean(false);
            }

            if (activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist;
                    playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With this list playing, each row is compared against the service's current
                    // item; otherwise the comparison uses AudioItem.empty().
                    AudioItem audioItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    int index = 0;
                    // The loop checks isCancelled before each row, so cancel(true) from onStop
                    // ends it between rows.
                    while (index < count) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached item stays downloaded only while caching is enabled, it
                                // has a non-empty file name, and that file exists at getFilePath.
                                // Otherwise it is marked not downloaded.
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.filePath == null ||
                                            cacheItem.filePath.length() <= 0 || !(new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An uncached item in the DOWNLOADED state is confirmed
                                    // against the same file test, or reset to NONE. Either way it
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cacheService != null && cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED row starts downloading when auto-download is on, for
                                // cacheable non-live items. Otherwise a row left as PLAYING or
                                // STREAMING that is not the current track of the playing list is
                                // set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingCurrentPlaylist || !isCurrentItem) {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track is set to STREAMING or PLAYING while playing and
                            // to PAUSED while paused, and each such write counts as a change, so a
                            // pass during playback redraws the rows.
                            if (playingCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }

                                        activity.cacheService.setItemState(uri, state);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        ++index;
                    }

                } else {
                    // Without the audio service only the file checks run; a still-valid cached
                    // row, or an uncached row not in DOWNLOADED, is skipped without counting a
                    // change.
                    int count = activity.playlist.size();
                    int index = 0;
                    while (index < count) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.filePath == null ||
                                            cacheItem.filePath.length() <= 0 || !(new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                    } else {
                                        ++index;
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cacheService != null && cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        ++index;
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }

                        ++index;
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task leaves the rows alone.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            // samePlaylist must be computed before playlist is replaced, because it compares the
            // service's list with the old one. A service with no playlist counts as same.
            // samePlaylist is only true when audioService was non-null, so the setPlaylist call
            // below is never reached with a null service.
            if ("com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        samePlaylist = servicePlaylist.isSameAs(playlist);
                    } else {
                        samePlaylist = true;
                    }
                }

                // The stored modes are read before the swap and applied to the loaded list, so the
                // user's current shuffle and repeat choice wins over what the file held.
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio533118_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back at once.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }

                    // Make sure we're at the current position
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        samePlaylist = servicePlaylist.isSameAs(playlist);
                    } else {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio533118_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            } else if ("com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.norterio.anittaatencion.Audio533118.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action, stopping the spinner.
                String statusStr = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
                intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Preparing shows the new title and the pause button and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped zeroes the position and clears the title, except when it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // Paused keeps the position and blinks the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so they reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title is anything other than no_track.
                String text = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message.
                String message = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
}
