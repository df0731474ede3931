/*
 * Runs an audio player screen: it shows one playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps its own controls in step with that service through local
 * broadcasts. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by Audio533096_PlaylistManager, whose results come back as broadcasts that replace the
 * activity's playlist and push it into the service. Shuffle and repeat choices live in shared
 * preferences and are copied into both the activity's playlist and the service's. Row context
 * actions for ringtone, notification and alarm sounds pass first through a write-settings step and
 * then a storage-permission step, carried between callbacks by pendingRequestCode and
 * pendingTrackIndex. Track details use managed dialog 3 for the wait and dialog 2 for the result,
 * with their text kept in fields that survive recreation.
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

/**
 * Listens to the control buttons and to row clicks and row context menus from PlaylistAdapter, so
 * one instance handles every input on the screen.
 */
public class Audio533096 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist the screen shows. Playlist-manager broadcasts replace it, and
     * onServiceConnected swaps it for the service's own instance when isSameAs says they are the
     * same playlist, so both sides then share current index and order.
     */
    private Playlist playlist;
    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays; when true
     * the playlist is loaded through the manager service, saved in onStop and ads reload in
     * onRestart. It is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0, unless
     * autoPlayTrack asks for a specific track first.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu replays the request when it finds this set.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * drops refreshMenuItem.
     */
    private boolean needRefreshAction;

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice during the gap between the
     * two.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls; accentColor tints
     * the shuffle and repeat indicators in their inactive state.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * The runnable given to Blinker flips currentTimeView between visible and invisible on each
     * run, using blinkState to remember the last phase; it is started while playback is paused and
     * stopped by resetTitleBlink.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once per second: it copies the current position into the seek bar and time
     * text, and reposts itself through the seek bar only while the service reports playing, so a
     * pause or stop ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils.getDefaultValue, and the
     * share actions use it for fallback text when nothing better is known.
     */
    int appLabelRes = -1;
    /**
     * These three flags gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Set true when the activity hands back a non-configuration instance for a configuration
     * change and cleared again in onPause.
     */
    private boolean retainedForConfig;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launch intent extra "AutoPlayTrack"; -1 means none. It is consumed
     * once, by onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; several
     * places compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * shareEnabled gates the row context share entry; shareMenuVisible decides whether the toolbar
     * share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * showingTrackInfo and the trackInfo fields below hold what dialog 2 displays;
     * onSaveInstanceState writes them out and onCreate reads them back, so the dialog content
     * survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3) and cleared once
     * showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * The last status URL recorded as bad; isNewStatusHtml skips fetching it again. It is
     * volatile, so a value written on another thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Cache service state: cacheService and cacheBound are set by cacheConnection, and
     * cacheSyncTask is cancelled in onStop.
     */
    private CacheRequest pendingCallback;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 in both fields means no permission request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Colour from the toolbar swatch, applied to the music controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ads reload only for expandable playlists when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reload();
        }
    }

    /**
     * Finishes the storage permission step. A grant runs setAsRingtone with the stored row index
     * and the sound type picked by the request code; a denial or empty result does nothing. For
     * example, code 2 with pendingTrackIndex 4 calls setAsRingtone(4, TYPE_NOTIFICATION). Codes
     * other than 1 to 3 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        // Request codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM. pendingTrackIndex holds the row index and becomes setAsRingtone's position.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, so a later rationale dialog or settings
        // return cannot reuse a stale row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the ringtone, notification or alarm action once write-settings access is in hand.
     * requestCode is 1, 2 or 3 and picks the sound type. trackIndex carries the playlist row
     * index passed from onContextItemSelected, not a RingtoneManager constant. Both go into the
     * pending fields first, because the rationale dialog and onRequestPermissionsResult run later
     * and read them from there.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When storage permission is already held the action runs at once in the else branch;
        // otherwise it waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which holds the
                                        // requestCode given to this method, so the later result
                                        // maps back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio533096.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request and
                                        // clears the pending pair.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or a tap outside also abandons
                                // the request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted

            switch (requestCode) {
                // The same 1, 2, 3 mapping as in onRequestPermissionsResult; a code outside that
                // range does nothing here but still clears the pending pair.
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so only newer
     * releases need the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action, then asks the user to confirm before sending them to the system
     * page where write-settings access for this package is granted. The page returns through
     * onActivityResult with request code 50, which resumes the chain.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the system page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
                                // 50 is the code that onActivityResult listens for to resume the
                                // pending action.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult( int requestCode,
                                     int resultCode,
                                     Intent data) {
        switch (requestCode) {
            case 50: {
                // The result code is not used; access is checked again with canWriteSettings. If
                // granted and a pending pair exists, the chain moves on to the storage permission
                // step, for example code 3 with row 7 goes to requestRingtonePermission(3, 7); if
                // still denied the pending pair is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows an OK and Cancel dialog; the cancel listener covers dismissal by back or outside tap,
     * which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // both buttons report to the same listener, which tells them apart by the button id
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; the single reused Toast gets the new text each time.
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
     * Reads the shuffle mode from the "PLAYLIST_MODE" preference, defaulting to SEQUENTIAL when
     * the key is missing. valueOf throws IllegalArgumentException if the stored name matches no
     * constant. The fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strValue = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(strValue);
        }

        // Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same scheme as getShuffleMode for the "REPEAT_MODE" key, with OFF as the default and as the
     * last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strValue = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(strValue);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the choice and shows the message if there is one. Choosing SHUFFLE
     * reorders the local playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        // The service playlist is reshuffled only when isSameOrder says it does not already match
        // the local playlist's order, or when there is no local playlist to compare with.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.isSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        // commit writes the preference synchronously, so getShuffleMode reads the new value
        // straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist through its
     * field, then to the indicator and the "REPEAT_MODE" preference; a toast follows when a
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the caller allows it and the
     * service is playing this activity's playlist; for example, a service busy with another
     * playlist gives the play button even when allowPauseButton is true. Both buttons are looked
     * up lazily.
     */
    private void updatePlayPauseButtons(boolean allowPauseButton) {
        final boolean showingPauseButton = (allowPauseButton && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is the no_track text; playTrack clears titleView so a newly
                    // started track always gets its now-playing text here.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    // A duration of -1 shows "0:00".
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-per-second progressUpdater loop while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every call. Only user drags act: they seek when the
                // service is playing this playlist, and the time text follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                // Returns early so the reset branch below runs only when there is no service or it
                // is playing another playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disables and zeroes the seek bar, shows the play button and the no_track title,
            // stops the blink, and redraws the rows so no row still looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Picks the repeat icon and tint: OFF shows the plain icon in accentColor, ONE_TRACK the
     * repeat-one icon in textColor, and ALL_TRACKS the plain icon in textColor. Any other value is
     * drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
                // SHUFFLE keeps the current drawable and only tints it textColor; SEQUENTIAL and
                // anything else reload the shuffle icon tinted accentColor.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes both indicators from the stored preferences, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The time view is looked up once and then reused.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState can still save
     * it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Builds share text from an item. With a title it gives the title, then any non-empty
     * subtitle, episodeIndex and episodeCount in parentheses joined by ", ", then the uri for
     * remote items. Title "Song", subtitle "Live", empty episodeIndex and episodeCount "3" give
     * "Song (Live, 3)". Without a title only the uri is used. The result is passed through the
     * listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String describedItem = "";

        if (item != null) {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0) {
                String album = item.subtitle;
                String artist = item.episodeIndex;
                String genre = item.episodeCount;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                describedItem = itemName;
                if (hasAlbum || hasArtist || hasGenre) {
                    describedItem += " (";
                    if (hasAlbum) {
                        describedItem += album;
                        if (hasArtist) {
                            describedItem += ", " + artist;
                        }
                        if (hasGenre) {
                            describedItem += ", " + genre;
                        }
                    } else if (hasArtist) {
                        describedItem += artist;
                        if (hasGenre) {
                            describedItem += ", " + genre;
                        }
                    } else if (hasGenre) {
                        describedItem += genre;
                    }
                    describedItem += ")";
                }

                // Remote items add their uri after a space, so shared text points at the stream or
                // file.
                if (item.isRemote()) {
                    if (describedItem.length() > 0) {
                        describedItem += " ";
                    }

                    describedItem += item.uri;
                }
            } else {
                // No title: falls back to the uri, leaving the text empty when that is empty too.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    describedItem = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, describedItem);
    }

    /**
     * Runs once the AudioService binding completes. It stores the service taken from the binder's
     * serviceRef, refreshes the seek bar and blinks when paused, reconciles the two playlists,
     * then plays autoPlayTrack or track 0 if asked, and finally updates the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio533096.this.audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that isSameAs the local one is adopted, so
                    // activity and service share one instance and the adapter shows it; an empty
                    // or missing one is replaced by the local playlist. A non-empty service
                    // playlist for some other source is left untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Resets the service to player type 0 and turns casting off before
                            // this screen controls it.
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);
                    }

                    // autoPlayTrack wins over refreshPending; both are cleared so each start
                    // request plays at most once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService still points at the old object until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service selects "audio_cache.dat" and then merges this screen's
     * "Audio533096_cache.dat" into it, in that order. Disconnection drops pendingCallback along
     * with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio533096.this.cacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromCache("Audio533096_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries always follow
     * the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // An unknown repeat mode falls back to checking the off entry.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands a track to SetRingtoneService after checks in turn: external storage mounted, a
     * playlist, a valid index, not a live stream, and telephony present when the type is ringtone.
     * Each failed check shows its own long toast instead. The service gets the item, the
     * playlist's asset folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without a phone radio only ringtones are refused; notification and alarm
                        // sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item id carries the playlist row, because onCreateItemContextMenu adds entries with
     * the row position as item id, and the group id selects the action. An id of -1 goes straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            AudioItem audioItem;
            boolean handled = true;

            switch (item.getGroupId()) {
                case 1: // ringtone
                {
                    // Each sound action first makes sure write-settings access exists; with it the
                    // storage step runs at once, without it the user is sent to the system page
                    // and the storage step follows on return.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                } break;

                case 3: // alarm sound
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                } break;

                case 2: // notification sound
                {
                    if (notificationEnabled)  {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                } break;

                case 4: // share
                {
                    intent = null;
                    // Share sends the described item as plain text through ACTION_SEND; when
                    // describeItem yields empty text the app label is used.
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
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
                } break;

                // Track info stores the item in pendingItem and shows progress dialog 3;
                // onPrepareDialog for id 3 starts the actual fetch.
                case 6: // track info
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                } break;

                // Download then play builds a PendingIntent that tells AudioService to PLAY this
                // row of this playlist, plus a second PendingIntent that reloads the saved
                // playlist file, and gives both to the cache service to fire after the download.
                case 11: // download, then play
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // since PendingIntents that differ only in extras but share a request
                            // code would match and collapse into one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio533096_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio533096_PlaylistManager.createLoadIntent(this,
                                    "Audio533096_playlist.json");
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // When the cache service is not bound, the same download
                                    // starts through an explicit DOWNLOAD intent with the autoplay
                                    // intent as an extra.
                                    intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                                    intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;

                // Download only: cacheable, non-live items go to the bound cache service, or to a
                // DOWNLOAD intent with AUTOPLAY false when it is not bound.
                case 12: // download
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final boolean canDownloadTrack = (audioItem.isCacheable() && !audioItem.type.isLiveStream());
                            if (canDownloadTrack) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                } break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: // cancel download
                {
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } break;

                // Delete from cache uses the bound service, or a DELETE intent when it is not
                // bound.
                case 19: // delete from cache
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                } break;

                case 18: // rewind to the start
                {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isPlaylistService = playlist.isSameAs(audioServicePlaylist);

                        // When the row is the service's current track in this playlist, playback
                        // seeks to 0 and the stored progress is reset; for any other row only the
                        // cache service's stored progress is reset, which needs that service
                        // bound.
                        if (isPlaylistService && playlist.isCurrentIndex(trackIndex)) {
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null){
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }

                        // Rows are redrawn only when something changed.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                // Stop and pause act only on the row that is current in the service's copy of this
                // playlist; a context action on any other row does nothing.
                case 17: // stop
                {
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;

                case 16: // pause
                {
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.activePlayerType = 0;
                            audioService.setCastingEnabled(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;

                // Play now and play both start the row through playTrack.
                case 14: // play now
                case 15: // play
                {
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                } break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

            return handled;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Asks Audio533096_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it to "Audio533096_playlist.json". A freshly built playlist with the current shuffle and
     * repeat modes is put into the manager's static slot before the service is started. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.norterio.anittaatencion.Audio533096.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio533096_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio533096/playlist_974013_245788_533096";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as playlist id, which other parts compare with isSameAs.
        expander.playlistId = getClass().getName();

        Audio533096_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533096_track_files);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533096_track_titles);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533096_track_descriptions);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533096_track_types);

        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533096_playlist.json");
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the progress spinner on the refresh item; if the menu is not built yet the request is
     * kept in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            refreshSpinning = false;
        }
        else {
            // the menu is not created yet, start once it is
            refreshSpinning = true;
        }
    }

    /**
     * Clearing refreshSpinning stops a later onCreateOptionsMenu from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Returns the activity's title to be used in analytics
     *
     * @return The title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533096_activity_title);
    }

    /**
     * Gets the type of this activity to be logged with analytics data.
     *
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stops the blinker and forces the time visible, so it is not left hidden in the middle of a
     * blink.
     */
    void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as "listIndex", plus the
     * playlist's player state and current index, in the activity's own preferences;
     * refreshPlaylistAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Plays a row: sets the playlist's current index, gets the item from the adapter, gives the
     * playlist to the service and sends it a PLAY intent with the index. Nothing is sent when
     * there is no adapter item or the service is not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.activePlayerType = 0;
                audioService.setCastingEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar write the new now-playing
                // text.
                titleView = null;
                // If the binding was lost, the same play intent is used to bind again; otherwise
                // the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Called when a row in the list is clicked.
     *
     * @param position The index of the row that was clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the track title as header. The row position is the item id
     * of every entry so onContextItemSelected can find the row, and the group id picks the action.
     * Track info appears only when the item exists; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);

                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist is loaded, and the service is holding that
     * same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new playlist, then scrolls to the
     * saved "listIndex". With a service bound it then plays autoPlayTrack, or track 0 when
     * refreshPending is set, but only if the service is stopped or paused on another playlist, so
     * ongoing playback is never interrupted. For example, AutoPlayTrack 2 while paused on this
     * playlist plays nothing, yet autoPlayTrack is still reset to -1.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio533096));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //restore the saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With neither request pending there is nothing to start.
                if (!refreshPending) {
                    return;
                }

                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * A missing TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE means no
     * phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; separate from the getPreferences
     * file used for list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.norterio.anittaatencion.AudioActivity",
                Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Puts the playlist into the manager's static slot and starts a SAVE to
     * "Audio533096_playlist.json"; the PLAYLIST_SAVED broadcast is received but causes no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.anittaatencion.Audio533096.PlaylistManager.action.SAVE",
                null,
                this,
                Audio533096_PlaylistManager.class);

        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533096_playlist.json");
        Audio533096_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Installs a freshly loaded playlist into the service while keeping its position. If the
     * service holds some other playlist it is left alone. If it holds this same playlist but it
     * does not match the activity's playlist, the current index is carried over, and the playback
     * state is copied in either case. A service with no playlist simply gets the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the item the
                    // service is playing; otherwise the new playlist is searched for that item,
                    // first as an object and then by its uri.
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

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.activePlayerType = 0;
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Keeps the share item as an always-shown icon or removes it, and keeps the refresh item only
     * when needRefreshAction is set, replaying a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Applying the icon version
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true when this method handles the item, or when the superclass does for items left
     * unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Intent intent;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newShuffle = (item.getItemId() == R.id.shuffle_mode_on)
                        ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(newShuffle, null);
                // Shuffle choices are applied here and still passed to the superclass, because
                // handled is reset to false.
                handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_off:
            {
                // Without a playlist the repeat choice is not applied and falls through to the
                // superclass.
                handled = false;

                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_all:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;

                        case R.id.repeat_mode_single:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                    }

                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }

            // The scroll position is saved before expanding, so the refreshed list can return to
            // it.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String shareText = "";

                // Share text comes from the prepared service's now-playing text, leaving out the
                // no_track text, plus the uri of a remote current item. Without a prepared service
                // it describes the playlist's current item, and if still empty it falls back to
                // the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
                }


                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Always answers with a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return handled;
        }
    }

    /**
     * Legacy managed dialogs: 3 is an indeterminate progress dialog shown while details load, 2
     * shows the details. Dialog 2's inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: // getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // Cancelling the wait stops the fetch and removes dialog 3, so the
                            // next showDialog(3) builds it anew and onPrepareDialog starts a new
                            // fetch.
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo so it is not restored
                            // after recreation.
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
     * For dialog 2 it fills the title, with a placeholder when empty, and shows each of the
     * artist, album, year, status and description sections, heading and divider included, only
     * when its text is non-empty. For dialog 3 it starts fetching details for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // These three locals are reused for each section: its heading, divider line and
                // text view.
                View headingView;
                View lineView;
                View titleView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                titleView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        ((TextView)titleView).setText(trackInfoArtist);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                titleView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        ((TextView)titleView).setText(trackInfoAlbum);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                titleView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        ((TextView)titleView).setText(trackInfoYear);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                titleView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        ((TextView)titleView).setText(trackInfoShoutcast);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                titleView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        ((TextView)titleView).setText(trackInfoDescription);
                        titleView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays scrollTo until the dialog has laid out its text, so
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch status metadata unless their URL equals lastBadHtml, in which
            // case empty metadata is shown straight away. Other items use AssetInfoTask for
            // bundled assets and StreamMetadataTask otherwise. With no pending item an error task
            // is posted instead.
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewStatusHtml(trackItem.uri)) {
                        pendingItem = trackItem;

                        AudioDownloadListener listener = new AudioDownloadListener(this, trackItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = trackItem;

                    AudioTrackInfoLoadedCallback callback =
                            new AudioTrackInfoLoadedCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String filename = trackItem.uri;
                            final String audioFolder = playlist.assetFolder;
                            // A non-empty asset folder is prefixed, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback task is posted so the wait still ends.
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioTrackInfoFallbackTask(this, trackItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * True for any non-null URL other than the last one marked bad; a null URL gives false.
     */
    private boolean isNewStatusHtml(String url) {
        String lastBadUrl = lastBadHtml;
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Ends a details fetch. It clears infoTask and pendingItem at once, then posts the dialog work
     * to the activity's handler, so it may be called from a background callback. The posted code
     * removes dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        Handler handler = this.handler;
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio533096.this.removeDialog(3);

                    String shoutcastInfo = "";
                    // Metadata counts as real only when it is not the object returned by
                    // TrackMetadata.empty(); real metadata adds the song title after two line
                    // breaks and a status block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String nl = System.getProperty("line.separator");

                        String trackInfoTitle = item.title;
                        final String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle += nl + nl + title;
                        }
                        Audio533096.this.trackInfoTitle = trackInfoTitle;

                        final int status = metadata.status;
                        // A status of 0 reads as offline, any other value as online.
                        shoutcastInfo += getString(status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        shoutcastInfo += nl + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);

                        shoutcastInfo += nl + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);

                        shoutcastInfo += nl + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);

                        shoutcastInfo += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio533096.this.trackInfoTitle = item.title;
                    }

                    Audio533096.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so those sections stay hidden in dialog
                    // 2.
                    Audio533096.this.trackInfoArtist = "";
                    Audio533096.this.trackInfoAlbum = "";
                    Audio533096.this.trackInfoYear = "";
                    Audio533096.this.trackInfoDescription = item.description;
                    Audio533096.this.trackInfoScrollY = 0;

                    Audio533096.this.showingTrackInfo = true;
                    Audio533096.this.showDialog(2);

                    Audio533096.this.isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs off the main thread to bring the cache service's records in line with files on disk and
     * with what the service is playing, then redraws rows if anything changed. The activity field
     * must be set before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533096 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean canDownloadNow = CacheSettings.isDownloadEnabled();

                // With a service bound, the loop also updates each track's playback-related cache
                // state.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is used only when the service holds this playlist;
                    // otherwise items are compared with AudioItem.empty().
                    AudioItem audioItem = ((isCurrentPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(audioItem);
                            if (activity.cacheService.isDownloaded(mediaUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);

                                //check if file still exists in cache
                                if (cacheItem.cached) {
                                    // A record marked cached is unmarked when caching is off, its
                                    // path is empty, or the file is gone.
                                    boolean fileExists = (cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(mediaUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state but not marked cached is marked
                                    // downloaded if the file exists, or reset to NONE if not.
                                    boolean fileExists = (cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(mediaUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(mediaUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }


                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are currently
                                // allowed and the item is cacheable and not live.
                                if (canDownloadNow && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on any track other than
                                    // the current one in this playlist becomes STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentTrack) {
                                            activity.cacheService.setItemState(mediaUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's state is rewritten on every pass from the
                            // service: STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (isCurrentPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemState(mediaUrl,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemState(mediaUrl,
                                                    CacheItem.CacheState.PLAYING);
                                        }

                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(mediaUrl, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            if (activity.cacheService.isDownloaded(mediaUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);

                                //check if file still exists in cache
                                if (cacheItem.cached) {
                                    boolean fileExists = (cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(mediaUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(mediaUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's local broadcasts, but only while the service is playing this
     * activity's playlist. Unknown or missing STATE values make PlaybackState.valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraValue;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
                extraValue = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
                intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(extraValue)) {
                    // Preparing shows the upcoming title and the pause button and resets progress
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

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
                        resetTitleBlink();

                        // A stopped track clears the title to empty text unless it already shows
                        // no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        // Playing refreshes the seek bar, which also restarts the progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the active row follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED moves the bar and time text to the reported position, 0
                    // when the extra is missing.
                    int position = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes no_track; non-empty text while stopped becomes
                // blank unless the title already reads no_track.
                extraValue = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
                if (extraValue == null || extraValue.length() == 0) {
                    extraValue = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            extraValue = "";
                        }
                    }
                }

                setTrackTitle(extraValue);
            }
            else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
                // ERROR shows the service's message in the title line when one is given.
                String message = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Recognises the ringtone service's success and error broadcasts but takes no action for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norterio.anittaatencion.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. The loaded or expanded playlist replaces the activity's
     * own, keeps the shuffle and repeat modes from preferences, is synced into the service and
     * adapter, and is pushed to the service if the service was following the previous playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraValue;

            if ("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, against the old playlist: true
                // when the service exists and holds either no playlist or one that isSameAs the
                // old one.
                boolean isPlayingCurrentPlaylist = !((audioService == null)
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                Playlist playlist = Audio533096_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio533096.this.playlist = playlist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(Audio533096.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back through savePlaylist.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(Audio533096.this.playlist);
                        audioService.activePlayerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = !((audioService == null)
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                Playlist playlist = Audio533096_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio533096.this.playlist = playlist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(Audio533096.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(Audio533096.this.playlist);
                        audioService.activePlayerType = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.ERROR".equals(action)) {
                extraValue = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (extraValue != null) {
                    // Only ERROR_EXPANDING stops the spinner; a missing status extra is ignored.
                    switch (PlaylistStatus.valueOf(extraValue)){
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cancels any details fetch, stops the blinker and drops the service reference; unbinding
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position even when the activity is later killed.
        savePlaybackState();

        retainedForConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService once per start with a START intent, creating the service if needed, and
     * registers the three local receivers. Null receiver fields show that nothing is registered
     * yet. Finally the seek bar is brought up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent(
                    "com.norterio.anittaatencion.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norterio.anittaatencion.Audio533096.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views so they are found
     * again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio533096_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the pending fetch item, the last bad URL, dialog visibility with its scroll offset,
     * the dialog texts, the refresh flags and the status line; onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view only while the details dialog is
                // showing.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed when the shared checker reports the "material" parent
        // reachable.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen in order: local broadcast manager first, since onStart registers
     * receivers through it; then the control bar stub, button listeners and list; then restored
     * state and the launch intent's auto-play track; then the playlist source; last the volume
     * stream, ads, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView;
        Intent intent;
        ViewStub stub;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533096_activity_title);

        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated control bar keeps the id from its own layout.
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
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

        // The remaining controls are wired only when their views exist in the layout.
        imageView = (ImageButton)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = ResourceUtils.getDefaultValue(this);
        }

        // true while the track info dialog is shown or still being fetched
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was running, so track info counts as active even
            // when the dialog was not yet showing.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is already expanding, no new load is started; the flags are set only
        // for a fresh instance and the spinner starts if a load is running.
        if (!Audio533096_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533096_track_types,
                    R.array.Audio533096_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 * 3600 * 24 is 86,400,000 ms, one day, well inside int range; it is lowered
                // to 0 while track info is active.
                long maxAge = 1000 * 3600 * 24;
                if (showingTrackInfo || trackInfoActive) {
                    maxAge = 0;
                }

                intent = new Intent(
                        "com.norterio.anittaatencion.Audio533096.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio533096_PlaylistManager.class);
                intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533096_playlist.json");
                intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Non-expandable playlists are built straight from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio533096/playlist_974013_245788_533096";
                expander = expander.loadFromResources(this,
                        R.array.Audio533096_track_files,
                        R.array.Audio533096_track_titles,
                        R.array.Audio533096_track_descriptions,
                        R.array.Audio533096_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            boolean newInstance = (savedInstanceState == null);
            if (newInstance) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533096_track_types,
                        R.array.Audio533096_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isLoading = Audio533096_PlaylistManager.isLoading(this);
            if (isLoading) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.update();

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.update();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color was found, so the controls keep their background.
        if (swatchColor != -1) {
            // The swatch colour becomes the control bar background.
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * Works out textColor from the toolbar theme when given -1, or from the swatch otherwise,
     * derives accentColor as the theme's inactive variant of it, and tints the controls. Play,
     * pause, prev, next and the time and title texts use textColor; the shuffle and repeat
     * indicators use accentColor until updateModeIndicators retints an active one.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = swatchTextColor;
        }

        accentColor = textColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }


        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        // Play sends the playlist's current index, or 0 with no playlist, to the service after
        // handing it this playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.activePlayerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service when it is playing this playlist; otherwise
            // they only move the local cursor and redraw the rows, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // with its own toast.
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
}
