/*
 * Shows one audio playlist with a player bar and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio533113_PlaylistManager service, whose results arrive as local broadcasts at
 * PlaylistManagerReceiver. onStart binds the playback service and registers the receivers. onStop
 * saves an expandable playlist, unbinds and unregisters them, so every broadcast-driven update
 * happens only between those two calls. Shuffle and repeat modes persist in a named preferences
 * file, and list position in the activity's own preferences. Track rows offer a context menu for
 * ringtones, which runs a permission flow, and for sharing, a track info dialog and cache actions.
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
 * The activity is its own button click listener and the adapter's item click and context menu
 * listener. All user input therefore routes through onClick, onItemClick, onCreateItemContextMenu
 * and onContextItemSelected below.
 */
public class Audio533113 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One instance is shared by every activity instance; only isParentReachable uses it, passing
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Background color from the toolbar swatch, applied to the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the view is missing. It is saved in
     * instance state and compared with R.string.no_track to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection. It is null before the first connection and
     * after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean serviceCacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved across recreation and reset to 0
     * whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by fillTrackInfo. An empty value hides that whole
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into
     * instance state so the fetch starts again after recreation, and it is cleared once the result
     * is shown.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live-stream URI with this value. On a match the fetch is skipped and
     * empty metadata is shown instead. It is saved under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * True when the playlist has to go through the PlaylistManager service instead of being built
     * straight from resources. It decides whether onStop saves the playlist and whether onRestart
     * reloads ads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request, and instance state preserves it.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept at all. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. Its buttons clear it, and it is
     * saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheRequest serviceHolder;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it through ResourceUtils.getDefaultValue. The label it names
     * fills the share text when nothing better is known.
     */
    int appLabelRes = -1;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm), kept across the permission dialogs
     * and the system settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending ringtone request applies to; -1 means none.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text on screen rather than queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Initial value for both colors, kept until applyThemeColors assigns the theme colors in
     * onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean serviceBound = false;
    /**
     * Guards against a second bind while one is already in flight; onStop resets it together with
     * serviceBound after unbinding.
     */
    private boolean serviceStarting = false;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blinker on each tick to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Taken from the "AutoPlayTrack" launch extra; -1 means none. It is consumed once, by
     * whichever comes first of the service connection and refreshTrackList, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. When the service connects, it reconciles the service's
     * playlist with the activity's before any auto-play starts, so the requested track plays from
     * the right list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef, and get() may yield null, which
            // is why the later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the player bar against the service before the playlist reconciliation
            // below.
            updatePlayerUi();
            debugPlayerState();
            // A track of this playlist left paused makes the time label blink until playback
            // resumes or stops.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                // A playlist counts as active in the service only when it exists and is non-empty;
                // an empty one is overwritten like a missing one.
                if (otherPlaylist != null && otherPlaylist.size() != 0)
                {
                    // a playlist is active in AudioService
                    if (playlist.isSameAs(otherPlaylist))
                    {
                        // activity and service have the same playlist, use the service's copy
                        playlist = otherPlaylist;
                        // Every path that hands a playlist to the service or plays through it sets
                        // activePlayerType to 0 first.
                        audioService.activePlayerType = 0;
                        // Passes the constant false returned by isAutoAdvanceEnabled.
                        audioService.setCastingEnabled(isAutoAdvanceEnabled());
                        isAutoAdvanceEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(otherPlaylist);
                    }
                }
                else
                {
                    // no playlist in AudioService
                    // initialize AudioService with activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(isAutoAdvanceEnabled());
                }
                isAutoAdvanceEnabled();
                // An explicit track wins over the generic pending flag. For example, launching
                // with AutoPlayTrack=4 plays position 4 once; the field is then cleared so
                // refreshTrackList will not play it again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the persisted modes, not from the playlist fields,
            // because either playlist may just have been swapped above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect, it points the service at the shared
     * cache file and merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            serviceCacheBound = true;
            // Order matters: the target file is selected first, and then the activity-specific
            // records are merged into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromCache("Audio533113_cache.dat");
            isAutoAdvanceEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceCacheBound = false;
            // The pending cache request holder is dropped together with the connection.
            serviceHolder = null;
            isAutoAdvanceEnabled();
        }
    };

    /**
     * Tick action for the paused-state blink. It alternates the current-time label between visible
     * and invisible, and does nothing when the label was never looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once per second. It reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop. updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returns once the bar is handled, so the debug call below runs only when no
                    // seek bar was found.
                    return;
                }
                debugPlayerState();
            }
        }
    };

    /**
     * Builds the "listening to" share text for an item. The subtitle, episodeIndex and
     * episodeCount fields act as artist, album and year inside parentheses after the title. For
     * example, title "Song" with subtitle "X" and episodeCount "2001" gives "Song (X, 2001)".
     * Without a title, only the URI is used.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.subtitle;
                String album = item.episodeIndex;
                String year = item.episodeCount;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The separators depend on which parts exist. With only album "A" and year
                    // "1999", the album branch yields "Song (A, 1999)"; with only year 1999 it
                    // yields "Song (1999)".
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items also carry their URI after a single space, so the shared text
                // points to the stream itself.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // With no title, the URI alone is described; with neither, the format gets an
                // empty string.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point of the ringtone flow once write-settings access is granted. The request is
     * recorded first so the dialog callbacks and onRequestPermissionsResult know which type and
     * track to apply. With storage permission already held, it applies at once; otherwise a
     * rationale dialog or the system prompt comes first.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int itemNumber)
    {
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = itemNumber;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            // The negative button shares this handler, so every other button lands
                            // in the default branch, which drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio533113.this,
                                        new String[] { permission }, pendingPermissionRequest);
                            } break;
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            } break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okHandler, cancelHandler);
                return;
            }
            // No rationale needed: the system prompt opens directly, and its answer arrives in
            // onRequestPermissionsResult with this same code.
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            return;
        }
        // Request codes map 1 to ringtone, 2 to notification and 3 to alarm. The same numbers are
        // the context menu group ids that produce them.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Fills the track info fields for a live stream. Metadata is used only when it is non-null and
     * not the very object returned by TrackMetadata.empty(), an identity comparison. Artist, album
     * and year are always emptied, which hides those dialog sections for streams.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String endl = System.getProperty("line.separator");
            String summary = metadata.getSongTitle();
            // A non-empty song title is appended after a blank line. For example, item "Radio"
            // with song "Tune" gives "Radio", an empty line, then "Tune".
            trackInfoTitle = summary.length() > 0 ? item.title + endl + endl + metadata.getSongTitle() : item.title;
            // Any non-zero status counts as online. The listener, peak, max and bitrate lines
            // follow, one per line.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + endl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + endl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + endl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + endl + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the live-stream metadata path, possibly off the main thread. The task and the
     * pending item are cleared at once so a recreation will not restart the fetch, and the dialog
     * work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not only dismissed, so the next
                    // showDialog(3) builds it anew and onPrepareDialog runs again.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active color. SEQUENTIAL resets the
     * icon and uses the inactive color, and any other mode gets the reset icon and the inactive
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, redraws the
     * indicator and persists the mode. The service copy is reshuffled only if its order differs
     * from the activity's freshly shuffled order, so a shared or matching list is not shuffled
     * twice. Menu callers pass a null message to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlistInService = null;
        if (audioService != null)
            playlistInService = audioService.getPlaylist();
        if (playlistInService != null)
        {
            playlistInService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameAsCurrent = false;
                if (playlist != null)
                    sameAsCurrent = playlistInService.isSameOrder(playlist);
                if (!sameAsCurrent)
                    playlistInService.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored and read back with valueOf in getSavedShuffleMode, so
                // renaming a ShuffleMode constant makes old stored values throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null)
            if (message.length() > 0)
                showToast(message);
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. In the
     * ALL_TRACKS case, the colorPrimary filter set first is replaced by the active-color filter
     * applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity playlist, so both agree before the
     * indicator and the stored REPEAT_MODE value change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null)
            if (message.length() > 0)
                showToast(message);
    }

    /**
     * Both buttons share one click handler, which tells them apart by the button argument. The
     * cancel handler covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        alertDialog.show();
    }

    /**
     * The pause button appears only when playback is reported and the service is on this
     * activity's playlist; in every other case the play button shows. Buttons are looked up lazily
     * because onStop-time view resets and late inflation can leave them null.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isSamePlaylist = playing ? isPlayingCurrentPlaylist() : false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isSamePlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isSamePlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // always true
    private static boolean shouldShowPlaybackUi()
    {
        return true;
    }

    /**
     * Resolves the path through the cache service and checks that the file exists. The result is
     * false without a bound cache service or with an empty path.
     */
    private boolean isFileCached(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastHtml; a null URL always yields false.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastHtml);
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the pending ringtone request, then asks before opening the system write-settings
     * screen for this package. That screen returns to onActivityResult under request code 50,
     * which resumes the flow when access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemNumber)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = itemNumber;
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
                        startActivityForResult(intent, 50);
                    } break;
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    } break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okHandler, cancelHandler);
    }

    /**
     * Installs a freshly loaded playlist in the service without losing the track it is on. Callers
     * assign the new list to playlist first, so matches() compares the service list with the new
     * one itself. A service list that matches is replaced directly. One that differs and is not
     * the same playlist is left alone, and the method returns.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.validate();
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    // preserve the current index in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index as it is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so that savePlaybackState later stores
                // what the service is really doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.activePlayerType = 0;
        }
    }

    /**
     * The Toast is created lazily with empty text and reused; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // always false
    private static boolean debugPlayerState()
    {
        return false;
    }

    /**
     * Derives the bar colors and tints the controls. A color of -1 means the text color of the
     * toolbar_theme attribute is used; without that attribute, the previous active color stays.
     * The inactive color is derived from the active one through the toolbar theme when present,
     * and otherwise equals it.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint; updateModeIndicators later recolors them
        // by mode.
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(activeColor);
    }

    /**
     * Checks preconditions in order, each failure ending in a long toast: external storage
     * mounted, a playlist, a valid position, not a live stream, and phone capability when a call
     * ringtone is wanted. The item, the asset folder and the type then go to SetRingtoneService,
     * whose broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(position))
                    track = playlist.getItem(position);
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily because onStop and fresh inflation can leave the reference unset.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    // always true
    private static boolean shouldUpdateNowPlaying()
    {
        return true;
    }

    /**
     * Makes position current and starts it in the service. The item comes from the adapter, so
     * trackList must already have one; without an item or a service, only the playlist index
     * changes. Starting the service before binding lets playback continue after the activity
     * unbinds in onStop.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached title view forces a fresh lookup on the next title update.
            trackTitleView = null;
            // When not yet bound, the UI refresh is left to onServiceConnected, which runs after
            // this bind completes.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    // always false; also used as the auto-advance setting for the service
    private static boolean isAutoAdvanceEnabled()
    {
        return false;
    }

    /**
     * Lowercases the type label and appends "_event", giving "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException. Callers only pass the three types from
     * checkPermissionAndSetRingtone and onRequestPermissionsResult.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resourceId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resourceId = R.string.alarm_sound;
        }
        return getString(resourceId);
    }

    /**
     * statusText is updated before the view lookup, so the text survives in instance state even if
     * the view is not there yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the PlaylistManager service to expand the playlist. The intent carries only resource
     * ids and a filename, so the skeleton playlist with the saved modes goes over through
     * setCurrentPlaylist before the service starts. The refresh spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    protected void expandPlaylist()
    {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533113.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533113_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio533113/playlist_974013_245788_533113";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();
        Audio533113_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533113_track_files);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533113_track_titles);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533113_track_descriptions);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533113_track_types);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533113_playlist.json");
        // Tells the manager to write the expanded result to the same JSON file that LOAD reads in
        // onCreate.
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list and handles pending auto-play. The first call creates
     * the adapter, and later calls swap its playlist. The scroll position saved as "listIndex" is
     * restored, and auto-play starts only when the service is stopped, or paused on a different
     * playlist, so it never interrupts ongoing playback.
     */
    void refreshTrackList()
    {
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533113));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Operator precedence reads this as stopped, or (paused and another playlist). A
                // service playing anything is left alone, and the requested track is still dropped
                // right after.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track, only the pending flag can start track 0; if it is not
                // set, there is nothing more to do.
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Repeat and shuffle modes are kept in this named preferences file. List position and player
     * state go to getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. valueOf either returns a
     * constant or throws, so the fallback chain below runs only when no preferences object comes
     * back.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (savedMode == null)
        {
            if (playlist != null)
                savedMode = playlist.repeatMode;
            else if (audioService != null)
                savedMode = audioService.getRepeatMode();
            else
                savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (savedMode == null)
        {
            if (playlist != null)
                savedMode = playlist.shuffleMode;
            else if (audioService != null)
                savedMode = audioService.getShuffleMode();
            else
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when a playlist
     * exists. With no fully visible row (-1), position 0 is stored so refreshTrackList never
     * scrolls to -1. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, it tests only that the service holds the same playlist as the activity,
     * not that anything is playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23, changing system sounds needs the separately granted write-settings access;
     * earlier versions allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no voice radio, so call ringtones are refused. A
     * missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress layout. Before the menu exists, it only records
     * the request for onCreateOptionsMenu.
     */
    void showRefreshAction()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            pending = false;
        }
        else
        {
            // the menu is not ready yet, show it once the menu is created
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Looks up the seek bar if needed, then zeroes both the bar and the current-time label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Restores the normal refresh item and clears any queued spinner request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshPending = false;
    }

    /**
     * Main sync of the player bar with the service. When the service holds this playlist, the bar
     * is enabled, and a prepared track sets max, position, times and the poller. Otherwise
     * everything returns to the idle "no track" state. Bar values are milliseconds, matching
     * getDuration, seekTo and TimeFormatter.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no view is cached or nothing
                    // but "no track" is shown, so text from NOW_PLAYING broadcasts is not
                    // clobbered.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser excludes the programmatic setProgress calls above. A seek
                        // reaches the service only while it holds this playlist, but the label
                        // always follows the thumb.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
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
            stopTitleBlink();
            // Rows are redrawn so they reflect the idle state as well.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist object travels through the static setCurrentPlaylist; the intent carries only
     * the filename to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533113.PlaylistManager.action.SAVE", null, this,
                Audio533113_PlaylistManager.class);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533113_playlist.json");
        Audio533113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Forces the label visible after stopping, so it is never left hidden mid-blink. Nothing
     * happens if the label was never looked up.
     */
    void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the persisted modes, which stay authoritative even when a playlist object carries
     * different ones.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * @param position The zero-offset position of the clicked item in the playlist
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the group id and the playlist position in the item id;
     * onContextItemSelected decodes them with the same numbers. Track info is offered only for an
     * existing item, and the ringtone entry only on devices with phone capability.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneOption && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio533113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a request
     * is still stored, the ringtone flow resumes with its storage permission step; if not, the
     * stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play pushes the activity playlist into the service and starts it at the current index, or 0
     * without a playlist. Prev and next send service commands only when the service holds this
     * playlist. Otherwise they move the activity playlist's index locally and redraw the rows
     * without playing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the persisted mode, not the playlist field, so it agrees with
                // the indicator drawn by updateModeIndicators.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode)
                {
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

    /**
     * The item id is the playlist position set in onCreateItemContextMenu. Position -1 and unknown
     * groups fall through to the superclass; handled groups return true even when their guards
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // ringtone
                {
                    if (showRingtoneOption)
                    {
                        // Write-settings access is checked first, then storage permission; the
                        // group id doubles as the request code.
                        if (canWriteSettings())
                            checkPermissionAndSetRingtone(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                } break;
                case 2: // notification sound
                {
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                            checkPermissionAndSetRingtone(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                } break;
                case 3: // alarm sound
                {
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                            checkPermissionAndSetRingtone(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                } break;
                case 4: // share
                {
                    if (showShareOption)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem target = playlist.getItem(position);
                            if (target != null)
                            {
                                String message = describeItem(target);
                                // An empty description falls back to "listening to" with the app
                                // label.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                } break;
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Only the item is recorded here; onPrepareDialog for id 3 starts the
                            // actual fetch when the progress dialog shows.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                } break;
                case 11: // download, then play
                {
                    if (playlist != null)
                    {
                        AudioItem target = playlist.getItem(position);
                        if (target != null && target.isCacheable() && !target.type.isLiveStream())
                        {
                            // queue a play intent to start after the download finishes
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = target.title;
                            Intent audioIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                audioIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            audioIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX", Audio533113_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                audioIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                            // The play intent carries a pending reload of the playlist file, so
                            // playback can start even if this activity's playlist is gone when the
                            // download finishes.
                            Intent loadIntent = Audio533113_PlaylistManager.createLoadIntent(this, "Audio533113_playlist.json");
                            audioIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the request directly; otherwise the
                                // DOWNLOAD action starts it with the auto-play intent attached.
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(target.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", target.uri);
                                    cacheIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                } break;
                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem target = playlist.getItem(position);
                        if (target != null && target.isCacheable() && !target.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(target.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", target.uri);
                                downloadIntent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                } break;
                case 13: // cancel download
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem target = playlist.getItem(position);
                        if (target != null)
                            cacheService.cancelDownload(target.uri);
                    }
                } break;
                case 14: // play
                case 15: // play from here
                {
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                } break;
                case 16: // pause
                {
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } break;
                case 17: // stop
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } break;
                case 18: // clear resume position
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean doUpdate = false;
                        // The current track is rewound in the service as well. Any other track
                        // only has its stored progress reset, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // the track is current, rewind it
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            doUpdate = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            doUpdate = true;
                        }
                        if (doUpdate)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                } break;
                case 19: // delete cached file
                {
                    if (playlist != null)
                    {
                        AudioItem target = playlist.getItem(position);
                        if (target != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(target.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", target.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                } break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views, restores dialog and refresh state, reads the auto-play extra, then
     * chooses where the playlist comes from. Service binding and receivers wait for onStart, so
     * playlist results that arrive before then are not received by this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533113_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler must exist; later code calls trackList.getAdapter() without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
            appLabelRes = ResourceUtils.getDefaultValue(this);

        // Tracks whether a fetch or dialog is being restored; it shortens the accepted age of the
        // saved playlist below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a fetch was in progress, even if ShowingTrackInfo was
            // false.
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the playlist, so no
        // second request is made.
        if (!Audio533113_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533113_track_types, R.array.Audio533113_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // only accept a fresh saved playlist unless a track info dialog is being restored
                long ageMillis = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent loadIntent = new Intent("com.norterio.anittaatencion.Audio533113.PlaylistManager.action.LOAD",
                        null, this, Audio533113_PlaylistManager.class);
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533113_playlist.json");
                loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
                // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
                // makes the receiver start an expansion.
                startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio533113/playlist_974013_245788_533113";
                Playlist.PlaylistExpander withResources = expander.loadFromResources(this, R.array.Audio533113_track_files,
                        R.array.Audio533113_track_titles, R.array.Audio533113_track_descriptions,
                        R.array.Audio533113_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = getSavedShuffleMode();
                withResources.repeatMode = getSavedRepeatMode();
                withResources.playlistId = getClass().getName();

                // Non-expandable playlists are built synchronously, so the list can be shown at
                // once.
                playlist = withResources.build();
                refreshTrackList();
            }
        }
        else
        {
            // during the first run only, copy the intrinsic expandable status
            if (savedInstanceState == null)
                needRefreshAction =
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio533113_track_types, R.array.Audio533113_track_files);

            // Resumes the spinner when an expansion started by an earlier instance is still
            // running.
            if (Audio533113_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.update();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes colors from the theme; onToolbarSwatchReady may apply them again later with a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. Both are filled or started in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                // Clearing the flag keeps a closed dialog from being saved and
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // rebuilds it and starts a new fetch; with no task, nothing is reset.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar. The refresh item is kept only for expandable
     * playlists, its reference is stored for the spinner, and any spinner requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false); // omit custom menu items
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.update();
    }

    /**
     * Cancels any metadata fetch and stops the blink before the service reference is dropped, so
     * no late callback acts on this instance.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null)
            blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, including the shuffle entries whose handled flag stays false, go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.refresh:
            {
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.share:
            {
                String shareText = "";
                // With a prepared track, the service's now-playing text is shared, ignoring the
                // "no track" placeholder, with the URI appended for remote items. Otherwise the
                // activity's current item is described; with neither, the app label is used.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            } break;
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } break;
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } break;
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
            } break;
            default:
            {
                handled = false;
            } break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3. In dialog 2,
     * each of the five sections shows only when its text is non-empty, and an empty title falls
     * back to track_has_no_title. In dialog 3, live streams, assets and other items each use their
     * own metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // trackInfoScrollY is read when the posted runnable runs, not
                                    // when it is posted.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // live stream: fetch the stream metadata
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio533113_StreamInfoListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                OnMetadataAvailableListener infoListener = new OnMetadataAvailableListener()
                {
                    @Override
                    public void onMetadataAvailable(TrackMetadata tags)
                    {
                        // Tag values are copied into finals before posting, so the main-thread
                        // runnable does not touch the tags object later.
                        final String title = tags.getSongTitle();
                        final String artist = tags.artist;
                        final String album = tags.album;
                        final String year = tags.year;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // An empty tag title falls back to the playlist title. Artist,
                                    // album and year come from the tags, so the dialog shows any
                                    // that are present.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        // Without a playlist yet, no folder is prepended.
                        String folder = playlist != null ? playlist.assetFolder : null;
                        // The asset folder is prepended when set. For example, folder "music" and
                        // URI "a.mp3" give "music/a.mp3"; an empty folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog removed, without showing an info dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }
            // When no item is pending, for example after a restore without one, the progress
            // dialog is dismissed with the failure toast.
            if (handler != null)
            {
                handler.post(new Audio533113_UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the radio entries against the persisted modes each time the menu is shown, so the
     * menu and the indicators always agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkPermissionAndSetRingtone, and the track comes from the stored
     * pending position. An empty result array, as after an interrupted prompt, counts as denied.
     * The pending request is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are reloaded on restart only for expandable playlists.
        if (playlistExpandable)
            AdManager.reload();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change retain; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The pending item is stored only when present, so
     * its absence restores as null. The dialog scroll offset is read live from the view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action. BIND_AUTO_CREATE creates the service if needed, and
     * onServiceConnected then reconciles playlists. Each local receiver is registered once,
     * guarded by its null check, and unregistered in onStop. The closing updatePlayerUi shows the
     * idle bar until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent startIntent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * Mirrors onStart in reverse. An expandable playlist is saved unless the manager is already
     * saving, the cache sync is cancelled, and the service and receivers are released. Cached
     * views are dropped so they are looked up again after a restart, and the spinner is cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio533113_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the bar color unchanged. The foreground goes to applyThemeColors,
     * where -1 means the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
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
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions; onReceive only
     * compares the action string.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.norterio.anittaatencion.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the PlaylistManager results. LOADED and EXPANDED adopt the manager's playlist with
     * the persisted modes, sync it into the service and redraw. NOT_LOADED starts an expansion, so
     * a missing or stale file is rebuilt. EXPANDED and ERROR_EXPANDING both end the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service list with the
                // old activity list; a service without a playlist also counts as the same.
                boolean isSamePlaylist = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        isSamePlaylist = true;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio533113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The persisted modes override whatever the saved file carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving right away writes the applied modes back to the file.
                    savePlaylist();
                    // if the loaded playlist is the current playlist, hand it to the service
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                    shouldShowPlaybackUi();
                    updatePlayerUi();
                    debugPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                    isAutoAdvanceEnabled();
                }
            }
            else if ("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        isSamePlaylist = true;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // Same adoption as LOADED, without saving, because the expand request asked the
                // manager to save on its own.
                Playlist newPlaylist = Audio533113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // if the expanded playlist is the current playlist, hand it to the service
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                    isAutoAdvanceEnabled();
                }
                hideRefreshAction();
            }
            else if ("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.norterio.anittaatencion.Audio533113.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoAdvanceEnabled();
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service holds this activity's playlist, so
     * events from another playlist never touch this screen. STATE_CHANGED switches the controls by
     * state and then redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
                intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // While preparing, the pause button shows, and the bar and label restart
                        // at zero.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } break;
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped track clears a real title but leaves the "no track"
                        // placeholder alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    } break;
                    case Playing:
                    {
                        shouldShowPlaybackUi();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    } break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                    } break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                debugPlayerState();
            }
            else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                shouldUpdateNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    // An empty text falls back to "no track". A new text that arrives while the
                    // service is stopped and a title is shown blanks the title instead.
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * current track. The activity field must be set before execute, since doInBackground
     * dereferences it directly. The result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio533113 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean inCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist, items are compared against
                    // AudioItem.empty(), so the current-track branch below is meant to stay idle.
                    AudioItem currentItem = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached is unmarked when caching is off or its
                                // file is missing. A DOWNLOADED record without the flag is
                                // promoted when its file exists and reset to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.isFileCached(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.filePath))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }
                                // state is the value read before the updates above, so those
                                // changes do not affect the branch below.
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads enabled, queued items are started here, provided
                                // they are cacheable and not live.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!inCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track's record follows the service: streaming, playing
                            // or paused. Any other service state leaves the record as it is,
                            // through continue.
                            if (inCurrentPlaylist && isCurrentTrack)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(url, newState);
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run; playback states are left
                    // untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    // A cached record whose file still exists with caching on is
                                    // already consistent and skipped.
                                    if (cacheEnabled && activity.isFileCached(cacheItem.filePath))
                                        continue;
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isFileCached(cacheItem.filePath))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed, because the raw AsyncTask returns Object.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean playlistChanged = (Boolean) result;
            // Runs on the main thread; a cancelled pass or a missing list skips the redraw.
            if (!isCancelled() && playlistChanged && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
