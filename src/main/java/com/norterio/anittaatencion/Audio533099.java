/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and offers
 * per-track actions: track info, setting a track as ringtone, notification or alarm, sharing, and
 * cache download, pause, rewind and delete. The playlist is either built at once from array
 * resources in onCreate or loaded and expanded by the playlist manager service; that service's
 * broadcasts, handled by PlaylistManagerReceiver, replace the playlist field and pass it to the
 * audio service. onStart binds the audio service and registers three local receivers, and onStop
 * unbinds and unregisters them, so playback broadcasts reach the controls only between those
 * calls. Shuffle and repeat modes live in shared preferences and are read back on each use. Track
 * info goes through managed dialogs: progress dialog 3 starts a metadata task in onPrepareDialog,
 * and its result reaches showTrackInfo, which replaces dialog 3 with info dialog 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as click listener for every player control and as item-click and context-menu listener
 * for the list, because refreshPlaylistView passes this activity three times into the
 * PlaylistAdapter it creates.
 */
public class Audio533099 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it with the "material" key each
     * time.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /*
    The filename for the saved playlist.
     */
    private static final String STORAGE_FILENAME = "Audio533099_playlist.json";

    /*
    The key under which the playlist is stored.
     */
    private static final String STORAGE_KEY = "Audio533099/playlist_974013_245788_533099";

    /*
    Settings (change) request code
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /*
    We keep track of the color of the toolbar
     */
    private int toolbarColor;

    /*
    Text displayed in title text view.
     */
    private String statusText;

    /*
    Services and the binding state
     */
    private AudioService audioService;

    /*
    The broadcast receivers. Receiving broadcasts requires registering the appropriate
    intent filter (as done in onStart and undone in onStop).
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared only by cacheConnection's two callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. Context actions 11, 12 and 19 fall back to starting
     * AudioCacheService with an intent while it is null, action 13 then does nothing, and
     * CacheSyncTask skips its cache work.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only if it is null, and onStop unregisters it and sets it to null, so a repeated onStart
     * never registers a second copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /*
    The local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop, so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * it is null until that dialog is first created, and both readers check for that.
     */
    private View trackInfoView;

    // The scroll position of the track info dialog, saved with the activity's state.
    int trackInfoScrollY;

    // String values for track info dialog display.
    String trackInfoTitle;
    /**
     * setTrackInfo always sets album, artist and year to an empty string, so onPrepareDialog hides
     * their rows for any freshly fetched track.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setTrackInfo from the metadata listener counts and
     * bitrate, or an empty string when no metadata came back, which hides that section of the
     * dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * onSaveInstanceState stores it under "GettingTrackInfo", and showTrackInfo, the progress
     * dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask pendingTask;

    /**
     * isNewHtml compares uris against this value, and onPrepareDialog skips the stream fetch for a
     * live stream whose uri equals it. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * A value that indicates whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * {@code true} if after loading the playlist we should immediately start playing.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity is being retained across a configuration change.
     */
    private boolean configChanging;

    /*
    The list.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved as "listIndex" by savePlaybackPosition and
     * scrolled back to by refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /*
    The refresh menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call that came before the options menu existed;
     * onCreateOptionsMenu then shows the progress action. It is kept across recreation in saved
     * state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True once the playlist is known to be expandable; onCreateOptionsMenu keeps the refresh item
     * only while this is set.
     */
    private boolean needRefreshAction;

    /*
    Is the track info dialog showing at the moment?
     */
    boolean showingTrackInfo;

    /*
    The playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingLoader;

    /**
     * Found again on every updatePlaybackUi call and set to null in onStop; progressUpdater and
     * the position broadcast do no work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blinker and startBlinking do nothing until that
     * lookup has happened.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null by playTrack and onStop so the next setTrackTitleText finds it again;
     * updatePlaybackUi also takes a null value as a cue to fetch fresh now-playing text.
     */
    private TextView titleView;

    /**
     * Found lazily; updatePlayPauseButtons always makes one of the pair visible and the other
     * gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate picks the string resource of the app's label.
     */
    int appLabelRes = -1;

    /*
    The request code and the index of the pending track, for the permission request code.
     */
    private int requestCode = -1;
    /**
     * Together with requestCode, carries the pending ringtone action across the asynchronous
     * permission and write-settings requests. Both go back to -1 once the action runs, is declined
     * or is cancelled.
     */
    private int requestTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so each new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /*
    The default color used for the icons
     */
    private int defaultColor = 0xdfffffff;

    /*
    The accent color for the buttons
     */
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound is set by the connection callback. serviceBinding guards the gap between
     * bindService and that callback, so onStart does not bind twice; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Whether or not to show the option to set the selected item as the default ringtone.
     */
    private boolean ringtoneAllowed = true;

    /**
     * Whether or not to show the option to set the selected item as the default notification.
     */
    private boolean notificationAllowed = true;

    /**
     * Whether or not to show the option to set the selected item as the default alarm.
     */
    private boolean alarmAllowed = true;

    /**
     * Whether or not to show the option to share the selected item as part of the selected item's
     * context menu.
     */
    private boolean shareAllowed = true;

    /**
     * Whether or not to show the Share menu item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Is the current time visible? This is used by the blinking code.
     */
    private boolean blinkVisible = false;

    /*
    The handler on which we post the track info results.
     */
    private final Handler handler = new Handler();

    /**
     * The last seen display rotation.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * A service connection for the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-off, so a service already playing this list updates
            // the controls at once.
            updatePlaybackUi();
            // When the service is paused on this playlist, the current time blinks.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Only an empty or missing service playlist is replaced by ours. A different non-empty
            // list that the service holds is left alone, and nothing is handed over in that case.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // Every hand-off in this class sets activePlayerType to 0 and, in most
                        // places, turns casting off alongside it.
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                }
                // Covers the case where the service binds after the playlist has loaded;
                // refreshPlaylistView covers the reverse order. Example: launched with
                // AutoPlayTrack 4 and a loaded list, the connection plays track 4 and resets
                // autoPlayTrack to -1 and autoPlayPending to false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences rather than the modes of the service's own
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * A service connection for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As with the audio service, the service object is taken from the binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The file "audio_cache.dat" is selected first and the entries of
            // "Audio533099_cache.dat" are merged after it; both names are fixed here.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromCache("Audio533099_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view: with blinkVisible false the time is hidden and the
            // flag set, and the next tick shows it and clears the flag. Ticks before the view has
            // been looked up do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after a pause or stop; updatePlaybackUi posts it again when playback is found
     * running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar still gets -1, which SeekBar
                    // clamps to 0, and the label shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always yields "audio_event", since "Audio" lowercases to "audio" in every locale.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (subtitle, episodeIndex, episodeCount)" with each part included only when
     * non-empty and commas only between parts present, then appends the uri for remote items and
     * wraps the result in the listening_to string. Example: title "Song", subtitle "Band", empty
     * episodeIndex, episodeCount "2001" gives "Song (Band, 2001)". With no title the bare uri is
     * used; with neither, an empty string is passed into listening_to.
     */
    protected String buildNowPlayingText(AudioItem item) {
        String combined = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistText = item.subtitle;
                String albumText = item.episodeIndex;
                String yearText = item.episodeCount;
                boolean useArtist = artistText != null && artistText.length() > 0;
                boolean useAlbum = albumText != null && albumText.length() > 0;
                boolean useYear = yearText != null && yearText.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // so a lone title stays plain.
                if (useArtist || useAlbum || useYear) {
                    String text = title + " (";
                    if (useArtist) {
                        text = text + artistText;
                        if (useAlbum) {
                            text = text + ", " + albumText;
                        }
                        if (useYear) {
                            text = text + ", " + yearText;
                        }
                    } else if (useAlbum) {
                        text = text + albumText;
                        if (useYear) {
                            text = text + ", " + yearText;
                        }
                    } else if (useYear) {
                        text = text + yearText;
                    }
                    title = text + ")";
                }
                if (item.isRemote()) {
                    // title is non-empty on this path, so the condition always adds one space
                    // between it and the uri.
                    combined = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    combined = title;
                }
            } else {
                // Without a title the uri alone is used, remote or not; a null or empty uri leaves
                // the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    combined = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, combined);
    }

    /**
     * Sets the ringtone on behalf of the user, asking for the storage permission first if needed.
     *
     * @param whichRingtone The request code: 1 for ringtone, 2 for notification, 3 for alarm.
     * @param index The track index that is being used as ringtone/notification/alarm.
     */
    private void setRingtoneWithPermission(final int whichRingtone, final int index) {
        // Stored before any asynchronous step so that onRequestPermissionsResult and the
        // write-settings return in onActivityResult can find the action and track again.
        requestCode = whichRingtone;
        requestTrack = index;
        // Storage permission is checked on every call; write-settings permission is assumed
        // already handled by the caller through canWriteSettings.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // No permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The requestCode field still holds whichRingtone here, so
                                        // the result arrives under code 1, 2 or 3 and
                                        // onRequestPermissionsResult picks the matching ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio533099.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button drops the pending action
                                        // so that a later, unrelated permission result does not
                                        // start it.
                                        requestCode = -1;
                                        requestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                requestTrack = -1;
                            }
                        });
                // Returns while the explanation is showing; the request, if any, starts from the
                // positive button.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    whichRingtone);
            // The request result comes back through onRequestPermissionsResult, which keeps
            // requestTrack until it has used it.
            return;
        }
        // Permission is available. Launch the appropriate service.
        switch (whichRingtone) {
            case 1:
                startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct start because no asynchronous step will need them.
        requestCode = -1;
        requestTrack = -1;
    }

    /*
    Fills the track info strings from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata meta) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity, so only that exact instance counts as
        // having no metadata; any other object is read as real stream data.
        if (meta != null && meta != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // With a non-empty song title from the stream, the title becomes the item title, a
            // blank line, then the song title; otherwise it stays the item title.
            trackInfoTitle = meta.getSongTitle().length() > 0
                    ? item.title + newline + newline + meta.getSongTitle() : item.title;
            // One status line each for online or offline (from status being non-zero), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, separated by the
            // platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(meta.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(meta.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(meta.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(meta.bitrate))).toString();
        } else {
            // Without metadata the status section is empty, which makes onPrepareDialog hide it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both cases; only the title and status depend on
        // the metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for every metadata callback. The pending task and item are cleared immediately,
     * and the dialog swap is posted to the main-thread handler, since callbacks may arrive from a
     * task.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3, not just dismissing it, discards the managed progress
                    // dialog so it is not shown or restored again.
                    removeDialog(3);
                    setTrackInfo(item, meta);
                    // A new track's info always opens at the top; a saved offset only matters for
                    // a dialog restored after recreation.
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog, which fills the views only
                    // while this flag is true, sees it.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle icon and color according to the current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any unknown mode show the shuffle drawable in accentColor, the inactive
        // shade; SHUFFLE keeps the current drawable and recolors it in defaultColor to show it as
        // on.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode, updates the shuffle icon, and saves it as a preference. If there's
     * a message, it's shown in a toast.
     * @param mode The shuffle mode
     * @param message The message, or if there's none, a value of null or "".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Our own list is reshuffled on every switch to SHUFFLE, even when it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when its order differs from ours or we have no
        // list, so a list that already matches ours is not shuffled a second time.
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !p.isSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Saved under "PLAYLIST_MODE" as the enum name, which getShuffleMode turns back into a
        // mode with valueOf; commit writes synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat icon and color according to the current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and any unknown mode use the plain repeat drawable in accentColor; ONE_TRACK swaps
        // in the repeat-one drawable and ALL_TRACKS the plain one, both in defaultColor.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode, updates the repeat icon, and saves it as a preference. If there's
     * a message, it's shown in a toast.
     * @param mode The repeat mode
     * @param message The message, or if there's none, a value of null or "".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the service is told directly through its own setRepeatMode rather than
        // by changing its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Stored under "REPEAT_MODE" as the enum name, read back by getRepeatMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside touch goes to cancelListener instead, so callers clear their pending state in
     * both places.
     */
    private void showConfirmDialog(String label, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(label)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing flag only counts when the service is playing this activity's list, so another
     * screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty path or an unbound cache service; otherwise true only when the
     * file path the service resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow writing settings; on confirmation the system settings screen is opened.
     * @param whichRingtone The request code: 1 for ringtone, 2 for notification, 3 for alarm.
     * @param track The track index.
     */
    private void requestWriteSettingsPermission(final int whichRingtone, int track) {
        // The pending action is saved before the dialog; onActivityResult with
        // REQUEST_WRITE_SETTINGS resumes it through setRingtoneWithPermission once writing is
        // allowed.
        requestCode = whichRingtone;
        requestTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        requestTrack = -1;
                    }
                });
    }

    /*
    Hands the loaded playlist to the audio service, keeping the service's current track if the
    service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist p) {
        // Callers pass the activity's own playlist as p. Nothing happens without a service or
        // list; a service with no list always receives p.
        if (audioService != null && p != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.validate();
                // When the service's list matches ours, only the player state is copied over. When
                // it is the same list by isSameAs without matching, the service's current track is
                // carried into p. Any other list is left playing and p is not handed over.
                if (!ap.matches((Object) playlist)) {
                    if (!ap.isSameAs(p)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise p is searched for that item, first as an item
                    // and then by its uri. Example: the service plays item X while its list index
                    // is -1, and p.indexOf(X) returns 5, so p's current index becomes 5.
                    int curIndex = ap.getCurrentIndex();
                    if (curIndex == -1
                            || !AudioItem.areSame(ap.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curIndex = p.indexOf(curItem);
                            if (curIndex == -1) {
                                curIndex = p.indexOf(curItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // A track not found in p leaves p's current index as it was.
                    if (p.isValidIndex(curIndex)) {
                        p.setCurrentIndex(curIndex);
                    }
                }
                // Copies the service's playback state into p, which savePlaybackPosition later
                // stores as "playerState".
                p.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(p);
            audioService.activePlayerType = 0;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and then only
     * retargeted, so a fast sequence of messages shows the latest one.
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

    /*
    Sets the new default color for the icons
     */
    private void applyThemeColors(int color) {
        // -1 means use the text color of the toolbar theme; when that theme attribute is unset,
        // defaultColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            defaultColor = color;
        }
        // accentColor is the theme's inactive shade of defaultColor, or defaultColor itself when
        // no toolbar theme resolves.
        accentColor = defaultColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), defaultColor);
        }
        // Play, pause, previous, next, the title and both time labels take defaultColor; shuffle
        // and repeat start in accentColor until their update methods recolor them by mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
    }

    /*
    Sets the selected file as ringtone, notification, or alarm
    @param pos The ordinal number of the selected track
    @param type The type of ringtone to set
    */
    private void startRingtoneService(int pos, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a device with a phone radio. Each failure shows a long toast
        // and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem t = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (t != null) {
                    if (t.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // pass on devices without one.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is passed in case the user wants to set a local item.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", t);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER",
                            playlist.assetFolder);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view lazily, so calls made before the controls are inflated do nothing.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Plays the item at the given index.
     *
     * @param index The index to play.
     */
    private void playTrack(int index) {
        // The list's current index moves even when nothing plays, so a later press of play starts
        // from this track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Plays only when the adapter has an item at index and the service is connected; otherwise
        // the call only moves the current index.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);
            // The play action carries the index. Starting the service, and not only binding it,
            // keeps it running after this screen unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that updatePlaybackUi finds the view again and fetches the now-playing
            // text for the new track.
            titleView = null;
            // If not yet bound, binds with the same intent and leaves the UI update to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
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
     * Gets the name of a ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Any other type throws IllegalArgumentException, so callers pass only the three
        // RingtoneManager constants used here.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setTrackTitleText(String s) {
        // statusText is kept even when the view is missing, so it is saved with the state and
        // drives the title checks in updatePlaybackUi and the receivers.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Publishes a playlist built with the storage key, current modes and id through the static
     * setCurrentPlaylist, then asks the manager service to expand the track arrays into it and
     * save the result to STORAGE_FILENAME. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533099.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio533099_PlaylistManager.class);
        Playlist.PlaylistExpander playlistEditor = new Playlist.PlaylistExpander(this);
        playlistEditor.path = STORAGE_KEY;
        playlistEditor.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistEditor.shuffleMode = getShuffleMode();
        playlistEditor.repeatMode = getRepeatMode();
        // The id is this class's name; the cache-play action sends a playlist's id as PLAYLIST_ID.
        playlistEditor.playlistId = getClass().getName();
        Audio533099_PlaylistManager.setCurrentPlaylist(playlistEditor.build());
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533099_track_files);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533099_track_titles);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533099_track_descriptions);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533099_track_types);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", STORAGE_FILENAME);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress view stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist;
     * then restores the saved scroll position and runs any pending autoplay.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533099));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the file getPrefs opens;
        // "listIndex" defaults to 0, the top of the list.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        boolean samePlaylist;
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list; a
            // service playing, or paused on this list, is left alone. Example: service paused on
            // this list gives samePlaylist true, nothing plays, yet autoPlayTrack is still reset.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending track and no autoplay request, it returns before touching the
                // service.
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared even when the service state blocked playback, so onServiceConnected does not
            // retry it. Without a list or service both values stay pending for that callback.
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes; unlike getPreferences, its fixed name does not depend on
     * this activity's class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", MODE_PRIVATE);
    }

    /*
    Returns the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads "REPEAT_MODE", defaulting to OFF. The playlist or service fallback applies only
        // when getSharedPreferences returns null. A stored name that is not a RepeatMode makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode rmode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            rmode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            rmode = null;
        }
        if (rmode == null) {
            rmode = playlist != null ? playlist.repeatMode :
                    audioService != null ?
                            audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return rmode;
    }

    /*
    Returns the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallback chain and the
        // same valueOf behaviour for an unknown stored name as getRepeatMode.
        Playlist.ShuffleMode smode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            smode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            smode = null;
        }
        if (smode == null) {
            smode = playlist != null ? playlist.shuffleMode :
                    audioService != null ?
                            audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return smode;
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when no row is fully visible, plus
     * the playlist's player state and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Guards the service receiver and the controls: the service may hold another screen's list,
     * and isSameAs decides whether its state belongs here.
     */
    boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true.
     */
    boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Counts as having a phone when no TelephonyManager is available; only a device reporting
     * PHONE_TYPE_NONE counts as having none.
     */
    boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh action, if present.
     */
    void showRefreshAction() {
        // Replaces the refresh item with a progress view. Before the menu exists the request is
        // remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Hides the refresh action, if present.
     */
    private void hideRefreshAction() {
        // Also drops a remembered request, so a later menu creation does not show progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    private void updatePlaybackUi() {
        // Found again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar tracks the service only while it plays this list; otherwise the controls
            // reset to a disabled, zeroed state with the no_track title.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position mean something only once the player is prepared; before
                // that the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was just reset, no text is known
                    // yet or it still reads no_track, so a message already shown there is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Starts the one-second progress loop only while the service is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags seek, and only on this
                // list; the time label follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The service's playing flag is passed on, and updatePlayPauseButtons checks again
                // that this list is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            // Stops any blinking and leaves the time visible.
            startBlinking();
            // The rows are redrawn so no track stays marked as current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself goes through the static
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533099.PlaylistManager.action.SAVE",
                null, this, Audio533099_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", STORAGE_FILENAME);
        Audio533099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void startBlinking() {
        // Blinking stops with the time visible, whatever state the last tick left.
        if (blinker != null && currentTimeView != null) {
            // Needs currentTimeView to have been looked up; before that the blinker keeps running.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
    The recycler view item click listener.
     */
    @Override
    public void onItemClick(int pos) {
        // Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        eventName();
        getActivityTitleForAnalytics();
    }

    /*
    The recycler view context menu creation listener.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Each entry carries the track position as its item id and the action as its group id: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem t = playlist.getItem(pos);
            if (t != null) {
                menu.setHeaderTitle(t.title);
                // Track info is offered only when the item exists; the remaining actions are added
                // either way.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, the same rule
            // startRingtoneService enforces.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533099_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and an action is
        // pending, the ringtone flow restarts with the saved code and track; otherwise the pending
        // action is dropped. The field is qualified with this because the parameter has the same
        // name.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && requestTrack != -1) {
                    setRingtoneWithPermission(this.requestCode, requestTrack);
                }
            } else {
                this.requestCode = -1;
                requestTrack = -1;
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
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play resumes from the list's current index, or 0 without a list, with player type 0; it
        // does nothing until the service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.activePlayerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service on this list, previous and next go to the service. Otherwise only
            // the list's current index moves and the rows redraw; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, taking the current mode from preferences
            // rather than from the list.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own toast.
            switch (getRepeatMode()) {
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

    /*
    The context menu selection listener.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions; an id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows progress dialog 3, whose onPrepareDialog fetches the metadata for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need the system write-settings grant and then storage permission.
        // Both steps are asynchronous and resume through onActivityResult and
        // onRequestPermissionsResult with the saved code and track.
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares the same text as buildNowPlayingText for that track, falling back to the app
            // label if the text is empty.
            case 4: {
                if (!shareAllowed) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem t = playlist.getItem(index);
                    if (t != null) {
                        String nowPlaying = buildNowPlayingText(t);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    ResourceUtils.getLabel(this, appLabelRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Queues a download and hands the cache a PendingIntent that starts AudioService
            // playing this index once the download finishes, together with a second PendingIntent
            // that reloads the playlist from STORAGE_FILENAME.
            case 11: {
                // Play the track once it has been downloaded to the cache.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the two are kept apart.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", list.playlistId);
                        }
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533099_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533099_PlaylistManager.createLoadIntent(this, STORAGE_FILENAME);
                        playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing for the cache to start later,
                        // so the action stops with a toast.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service queues the download directly; otherwise the
                        // DOWNLOAD action starts the service with the same uri, autoplay flag and
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri, false, true, service);
                        } else {
                            Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", track.uri);
                            intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                            intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", service);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download only, without autoplay. Live streams and tracks that cannot be cached fall
            // through to the final true.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", track.uri);
                        intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups play the track at the position.
            case 14:
            case 15: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (16 and 17) act only when the service is on this list and the
            // position is its current track.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            // For the current track the player seeks to 0 and the cached progress resets; for any
            // other track only the cached progress resets, which needs the cache service. True is
            // returned here only when an adapter exists to redraw.
            case 18: {
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // A bound cache service deletes the file directly; otherwise the DELETE action starts
            // the service with the uri.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports the selection as consumed, even when its checks
        // stopped it.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533099_activity_title);

        // Playback control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated layout keeps its own id. If inflation gives no view, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control reports to onClick, which tells them apart by view id.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A linear manager is required: savePlaybackPosition uses its
        // findFirstCompletelyVisibleItemPosition.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the app's label is used.
        if (appLabelRes == -1) {
            // The label resource feeds the share fallback text.
            appLabelRes = ResourceUtils.getDefaultValue(this);
        }

        /*
        Restore state information if there is any
         */
        boolean gettingTrackInfo;
        // A restored pendingItem means a fetch was running, which, like a showing info dialog,
        // sets the load age to 0 below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                // The restored title is applied at once; it may still be before the controls
                // exist, in which case only statusText keeps it.
                setTrackTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        /*
        Load the playlist.
         */
        autoPlayPending = false;
        // When the manager is already loading, no second load starts; its PLAYLIST_LOADED
        // broadcast delivers the list once the receiver is registered in onStart.
        if (!Audio533099_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533099_track_types,
                    R.array.Audio533099_track_files);

            // An expandable list loads through the manager service. maxAge is one day, or 0 while
            // the track info dialog is showing or being fetched; its effect is up to the manager.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent loadIntent = new Intent("com.norterio.anittaatencion.Audio533099.PlaylistManager.action.LOAD",
                        null, this, Audio533099_PlaylistManager.class);
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", STORAGE_FILENAME);
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                /*
                The playlist isn't expandable, so it is built right away from the resources.
                 */
                Playlist.PlaylistExpander playlistEditor = new Playlist.PlaylistExpander(this);
                // A list that cannot expand is built synchronously from the four track arrays with
                // the stored modes.
                playlistEditor.path = STORAGE_KEY;
                playlistEditor = playlistEditor.loadFromResources(this,
                        R.array.Audio533099_track_files,
                        R.array.Audio533099_track_titles,
                        R.array.Audio533099_track_descriptions,
                        R.array.Audio533099_track_types);
                playlistEditor.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistEditor.shuffleMode = getShuffleMode();
                playlistEditor.repeatMode = getRepeatMode();
                playlistEditor.playlistId = getClass().getName();
                // audioService is still null in a new instance, so refreshPlaylistView skips
                // autoplay here and leaves it to onServiceConnected.
                playlist = playlistEditor.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it came from
            // saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533099_track_types,
                        R.array.Audio533099_track_files);
            }

            // An expansion already under way shows the refresh progress again, or remembers to
            // once the menu exists.
            if (Audio533099_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.update();

        /*
        Keep track of the rotation.
         */
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read once here; the default display is only queried when the window manager
        // returns one.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with toolbar-theme colors; onToolbarSwatchReady applies its text color through
        // the same method later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info box and 3 the indeterminate progress shown while
        // metadata loads.
        switch (id) {
            case 2:
                // The view is kept in trackInfoView; onPrepareDialog fills it each time dialog 2
                // shows.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the info is no
                                // longer saved as showing.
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a running task cancels it and removes the dialog; with
                        // no task running, the platform only dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as an action with the share icon; otherwise the item
        // is removed.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable lists, and a remembered progress request is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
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
        findViewById(R.id.contentAdLayout);
        AdManager.update();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending metadata fetch and stops the blinker before the activity goes away;
        // audioService is dropped as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /*
    Handles the options menu selections
    Parameter: The menu item that was picked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before expansion reloads the list, so
                // refreshPlaylistView can restore it.
                savePlaybackPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat options need a playlist; without one they fall through to the superclass
            // as unhandled.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text, skipping the no_track placeholder, plus the
            // uri for a remote item; otherwise describes the list's current item; otherwise uses
            // the app label. The service branch does not check which list the service is playing.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle options report unhandled, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Unhandled items return whatever the superclass decides.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll position and player state are stored on every departure
        // from the foreground.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its text is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the dialog is laid out.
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the metadata source: live streams use the stream info listener unless the
            // uri equals lastBadHtml, assets are read through their file descriptor, and anything
            // else goes through StreamMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Audio533099_StreamInfoListener(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri equals lastBadHtml opens the info box at once with empty
                    // metadata.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                OnMetadataAvailableListener callback = new OnMetadataAvailableListener() {
                    @Override
                    public void onMetadataAvailable(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.assetFolder;
                        // The asset path is folder, slash, uri when the playlist has a non-empty
                        // asset folder. Example: folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3"; no folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask remoteTask = new StreamMetadataTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, as after a restore that saved none, the progress dialog is
            // removed again with the failure toast. This is posted so it runs after the current
            // prepare call.
            if (handler != null) {
                handler.post(new Audio533099_UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /*
    Prepares the options menu for display, based on the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat radio items from the stored preferences each time the menu
        // opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of the storage permission request.
     *
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm.
     * @param permissions Permissions.
     * @param grantResults Grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types from setRingtoneWithPermission, and requestTrack
        // still holds the track. A denial, or the empty result of an interrupted request, starts
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(requestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(requestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every code, including those passed to the superclass.
        this.requestCode = -1;
        requestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An ad reload happens on restart only for expandable playlists.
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is stored only while a fetch is running; onCreate reads its presence as a
        // fetch in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; onServiceConnected then syncs the
        // playlist and the controls.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.norterio.anittaatencion.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Service state, now-playing text, position, track and error broadcasts all go to one
        // receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        // All playlist manager results arrive here, including a PLAYLIST_LOADED for a load started
        // in onCreate.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates with what is known now; onServiceConnected repeats this once the binding
        // completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless a save is already running.
        if (playlistExpandable && !Audio533099_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // After unbinding and unregistering, this screen gets no playback updates while stopped;
        // onStart rebinds and updatePlaybackUi catches up.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so the next start finds them again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /*
    Sets the toolbar colors
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int textColor) {
        // -1 leaves the controls' background alone. The text color is passed on unchanged, so -1
        // there also means theme-derived colors.
        if (primary != -1) {
            // The color is kept in toolbarColor only when a real primary is given.
            toolbarColor = primary;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
    Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * LOADED and EXPANDED replace the playlist and pass it on, NOT_LOADED starts an expansion, and
     * ERROR with the ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A new playlist has been loaded.
                boolean wasPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSameAs(playlist);
                // Read before the swap, so the new list takes the stored modes rather than those
                // it was saved with; wasPlaying above is also computed from the old list. It is
                // true when the service has no list or holds the old one, so the service then gets
                // the new list.
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist p = Audio533099_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    // syncServicePlaylist may already hand over the list; the wasPlaying branch
                    // below repeats the hand-off for a service that held the old list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back at once, unlike an expanded one, which
                    // the manager saves itself.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this list starts the blinker, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist; build it from the resources.
                expandPlaylist();
            } else if ("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // We now have the expanded playlist.
                boolean wasPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist p = Audio533099_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                }
                // Expansion finished, so the progress view goes away even when no playlist came
                // back.
                hideRefreshAction();
            } else if ("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.norterio.anittaatencion.Audio533099.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for an unknown name; a missing extra skips the check.
                String statusStr = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    /*
    The BroadcastReceiver for the audio service. The methods of this receiver run in the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so another screen's playback leaves
            // these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
                intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // While preparing, the pause button already shows and the time resets to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is blanked unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi refreshes duration and title and restarts the progress
                        // loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    // A pause starts the blinker; startBlinking stops it in the other states.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each state change redraws the rows so the current track's marker follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped with a real title shown, the text is
                // blanked instead, matching the Stopped case.
                String s = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitleText(s);
            } else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; the controls are left as they are.
                String msg = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    /*
    Brings the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground reads owner without a null check.
         */
        Audio533099 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another list playing, each track is compared against AudioItem.empty(),
                    // so no track counts as current.
                    AudioItem item = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on each step, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(item);
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A cached item whose file is gone, or with caching off, loses its
                                // downloaded flag. An uncached item in DOWNLOADED state gains the
                                // flag if its file exists, and otherwise drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state comes from the CacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the item.
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem)) {
                                    // PLAYING or STREAMING marks left on a track that is not the
                                    // service's current one become STOPPED.
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service even when it is not
                            // downloaded; if the service is neither playing nor paused, the track
                            // is skipped.
                            if (sameList && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There's no audio service. Only update the cache-related state.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The object is a boolean that's true iff one of the cache items has changed state.
            Boolean b = (Boolean) o;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && b && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
