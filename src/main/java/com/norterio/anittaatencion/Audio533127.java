/*
 * Drives a music screen that lists one fixed playlist and controls playback through a bound
 * AudioService. onCreate either builds the playlist from string-array resources or asks
 * Audio533127_PlaylistManager to load or expand a saved one. The manager's results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them. Service
 * broadcasts, ignored unless the service plays this same playlist, and a one-second progress
 * runnable keep the seek bar, times, title and play/pause buttons in step, while shuffle and
 * repeat choices persist in shared preferences.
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
 * Implements the playlist adapter's click and context-menu callbacks itself, so row taps arrive at
 * onItemClick and long presses at onCreateItemContextMenu and onContextItemSelected. The service,
 * views and playlist become available at different moments, so most fields may be null and each
 * method tests what it needs before use.
 */
public class Audio533127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Intent extra with a track index to play once both the playlist and the service are ready;
   * onCreate reads it into autoPlayTrackIndex.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * File name the playlist manager loads from and saves to; the load, expand, save and pending
   * reload intents all pass this same name.
   */
  private static final String PLAYLIST_FILENAME = "Audio533127_playlist.json";

  /**
   * Path given to every playlist expander built here, both in expandPlaylist and in the resource
   * branch of onCreate.
   */
  private static final String PLAYLIST_NAME = "Audio533127/playlist_974013_245788_533127";

  /**
   * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. List position and player state
   * go instead to getPreferences, which is private to this activity.
   */
  private static final String PREFS_NAME = "com.norterio.anittaatencion.AudioActivity";

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending sound assignment.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   * GETTING_TRACK_INFO shows while metadata is fetched and is replaced by TRACK_INFO when it
   * arrives.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Permission request codes; each one maps to a RingtoneManager sound type
  private static final int RINGTONE_CODE = 1;
  private static final int NOTIFICATION_CODE = 2;
  private static final int ALARM_CODE = 3;

  /**
   * Resource id of the app label used in share text; -1 means unset, and onCreate fills it from
   * ResourceUtils.getDefaultValue.
   */
  int appLabelRes = -1;

  /**
   * Sound type code and track index waiting on a permission or settings grant. Both return to -1
   * once the request finishes, is refused or is cancelled, and onActivityResult acts only when
   * neither is -1.
   */
  private int pendingRequestCode = -1;

  private int pendingTrackIndex = -1;

  private static boolean enabled = true;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private int toolbarColor;
  /**
   * Tints for the control bar. applyToolbarColors replaces both, and inactiveColor marks the
   * shuffle and repeat indicators while those modes are off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected. serviceBindRequested is set just before
   * bindService; onStart binds only when neither flag is set, and onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean cacheBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Playlist shown in the list. After the service connects this can be the very object the service
   * plays, so changes to it reach the service too.
   */
  private Playlist playlist;
  private String statusText;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Background cache reconciliation; onStop cancels it.
   */
  private CacheRefreshTask cacheTask;
  private AudioCacheService cacheService;
  private CacheRequest cacheRequest;
  /**
   * Track info dialog state carried across recreation by onSaveInstanceState: whether the dialog
   * is open, its scroll offset, and the item whose metadata is still being fetched.
   */
  boolean showingTrackInfo;
  int infoScrollY;
  private View infoView;
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  /**
   * Uri compared by differsFromLastBad; a live stream whose uri equals it skips the network fetch.
   * It is saved and restored under the LastBad7Html key.
   */
  volatile String lastBadHtml;
  /**
   * These enable flags decide which entries onCreateItemContextMenu adds and which actions
   * onContextItemSelected carries out.
   */
  private boolean ringtoneEnabled = true;

  private SetRingtoneReceiver ringtoneReceiver;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * True pins the share action to the toolbar with an icon; false makes onCreateOptionsMenu remove
   * it.
   */
  private boolean shareInMenu = true;
  /**
   * True when the track resources need expansion through the playlist manager; it keeps the
   * refresh action, triggers a save in onStop and an ad reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayPending asks for track 0 and autoPlayTrackIndex for a chosen track. Once updateList or
   * onServiceConnected consumes either request, both are reset.
   */
  private boolean autoPlayPending;
  private int autoPlayTrackIndex = -1;
  /**
   * Set while a configuration-change instance is retained, cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * startProgressWhenReady defers the refresh spinner until the menu item exists;
   * needRefreshAction decides whether the refresh item stays in the menu. Both survive recreation
   * through the saved state.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  private boolean titleBlinkOn = false;

  /**
   * Flashes the elapsed time while paused: each run flips currentTimeView between visible and
   * invisible. stopTitleBlink leaves it visible again.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Used to post dialog changes from metadata callbacks and error paths back to the thread that
   * created the activity.
   */
  private final Handler handler = new Handler();

  /**
   * Screen rotation recorded at creation from the default display.
   */
  private int lastRotation = -1;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Polls the service once a second while it plays. Each run copies the position into the seek bar
   * and elapsed time, then reposts itself only if the service is still playing, so a pause ends
   * the loop and updatePlaybackUi starts it again. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Refreshes every playback control from the service. The seek bar is looked up on each call
   * because onStop clears it. When this playlist is the one playing, the seek bar range is set to
   * the track duration so progress and position share units; otherwise every control returns to
   * the idle state and the list is redrawn.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when none is set or it still reads no_track, so a title
          // from a NOW_PLAYING_TEXT broadcast or an error message stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying()) {
            // Starts the one-second progress loop described at progressUpdater.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // A fresh listener is set on each refresh. Only user drags act: they seek the service
        // while this playlist is playing, and otherwise only move the shown elapsed time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // recyclerView is used without a null check, so this relies on onCreate having found the
        // list view.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Plays one row by selecting it locally, handing this playlist to the service and sending a play
   * intent with the index. The local selection happens first, so it sticks even when the adapter
   * has no such row or no service is held. If the service isn't bound, the same intent is used to
   * bind and the method returns; onServiceConnected then refreshes the UI.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.activePlayerType = 0;
      audioService.setCastingEnabled(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes the next setTrackTitle look the view up again.
      titleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Binds the playlist to the list, scrolls to the saved row, then runs any pending auto-play.
   * Auto-play starts only when the service is stopped, or paused on a different playlist, so a
   * track already playing from this list is not restarted; either way the request is dropped
   * afterwards.
   */
  void updateList() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533127);
      recyclerView.setAdapter(adapter);
    }
    else {
      adapter = recyclerView.getAdapter();
      if (adapter != null) {
        ((PlaylistAdapter) adapter).setPlaylist(playlist);
      }
    }

    // listIndex is written by saveListState; 0 shows the top when nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstTrackIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstTrackIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. Enum.valueOf returns a
   * constant or throws IllegalArgumentException for an unknown stored name, so the fallback chain
   * below runs only when no preferences object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback order: local
   * playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row for updateList to scroll back to, using 0 when no row is
   * fully visible, plus the playlist's player state and current index. commit writes
   * synchronously, so the values are stored before onPause returns.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompleteIndex == RecyclerView.NO_POSITION) {
        firstCompleteIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstCompleteIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(Audio533127.PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * Central test for whether service events and controls apply to this screen: a service is held,
   * a playlist is loaded and the service's playlist isSameAs it.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Shows pause while playing and play otherwise. The caller's flag is ANDed with
   * isPlaylistPlaying, so when another playlist plays this screen still shows play. Buttons are
   * looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The text is kept in statusText even when the view is missing, so it can be saved with the
   * instance and compared against no_track later.
   */
  private void setTrackTitle(String msg) {
    statusText = msg;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(msg);
    }
  }

  private void setCurrentTime(String msg) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(msg);
    }
  }

  private void setTotalTime(String msg) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(msg);
    }
  }

  /**
   * Acts only once the time view has been found: stops the blink and leaves the elapsed time
   * visible.
   */
  void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A color of -1 means use the toolbar theme's text color; if that theme can't be resolved,
   * activeColor keeps its previous value. The inactive tint is then derived from the active one
   * through the theme, or equals it when there is no theme. Transport buttons, title and times get
   * the active tint, and the shuffle and repeat indicators start with the inactive tint until
   * their update methods run.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeId);
        color = ThemeUtils.getTextColor(themedContext);
        activeColor = color;
      }
    }
    else {
      activeColor = color;
    }
    inactiveColor = activeColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, themeId);
      inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * SHUFFLE only recolors the icon with the active tint and keeps whatever drawable is set; any
   * other mode resets the drawable and uses the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode) {
        case SHUFFLE: {
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case SEQUENTIAL: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }

  /**
   * The local list is shuffled first. The service's list is shuffled again only when isSameOrder does
   * not report it as the local list, so a shared list is not reshuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist playingPlaylist = null;
    if (audioService != null) {
      playingPlaylist = audioService.getPlaylist();
    }
    if (playingPlaylist != null) {
      playingPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !playingPlaylist.isSameOrder(playlist)) {
          playingPlaylist.shuffle();
        }
      }
    }
    // Persisting the mode lets getSavedShuffleMode, the indicator toggle and the menu check marks
    // all read it back; a null or empty msg skips the toast.
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * OFF uses the plain repeat icon with the inactive tint, ALL_TRACKS the same icon with the
   * active tint, and ONE_TRACK the repeat-one icon with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ALL_TRACKS: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          // This call replaces the filter set on the line above, so the active tint is what shows.
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ONE_TRACK: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }

  /**
   * Repeat goes to the service through its setRepeatMode and to the local playlist field, then is
   * saved as REPEAT_MODE; the msg toast follows the same rule as in setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
   * playlist built from an expander carrying the path, the saved modes and this class name as
   * playlist id is stored as the manager's current playlist first. PlaylistManagerReceiver stops
   * the spinner started here on PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.norterio.anittaatencion.Audio533127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533127_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = PLAYLIST_NAME;
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    playlistExpander.shuffleMode = shuffleMode;
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    playlistExpander.repeatMode = repeatMode;
    playlistExpander.playlistId = getClass().getName();
    Playlist expandedPlaylist = playlistExpander.build();

    Audio533127_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533127_track_files);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533127_track_titles);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533127_track_descriptions);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533127_track_types);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Requests that the expanded list also be saved under PLAYLIST_FILENAME.
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * On connect it refreshes the UI and starts the blink if this playlist is paused, then
   * reconciles playlists. A non-empty service list that isSameAs the local one replaces the local
   * field and adapter data, so both share one object; an empty or missing service list receives
   * the local one; a different non-empty list is left alone. Pending auto-play is consumed last,
   * without the stopped or paused check that updateList applies.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlaylistPlaying()) {
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null && playingPlaylist.size() != 0) {
          if (playlist.isSameAs(playingPlaylist)) {
            playlist = playingPlaylist;
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter) adapter).setPlaylist(playingPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.activePlayerType = 0;
          audioService.setCastingEnabled(false);
        }

        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    // Android calls this when the service's process goes away, not on unbindService, so onStop
    // clears the flag itself.
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * On connect the cache service selects audio_cache.dat and merges in this screen's own cache
   * file; on disconnect the pending cache request is dropped.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeFromCache("Audio533127_cache.dat");
    }

    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheRequest = null;
    }
  };

  /**
   * Builds share text for one item: the title, then a parenthesized, comma-joined list of
   * whichever of subtitle, episodeIndex and episodeCount are non-empty, then the uri for remote
   * items. For title T, subtitle A, empty episodeIndex and episodeCount C the text is T (A, C).
   * With no title the uri alone is used, and the result is always wrapped in the listening_to
   * string.
   */
  private String buildNowPlayingText(AudioItem audioPodcastItem) {
    String text = "";
    if (audioPodcastItem != null) {
      String shareName = audioPodcastItem.title;
      if (shareName != null && shareName.length() > 0) {
        String artist = audioPodcastItem.subtitle;
        String album = audioPodcastItem.episodeIndex;
        String year = audioPodcastItem.episodeCount;

        boolean artistIsSet = artist != null && artist.length() > 0;
        boolean albumIsSet = album != null && album.length() > 0;
        boolean yearIsSet = year != null && year.length() > 0;

        text = shareName;

        if (artistIsSet || albumIsSet || yearIsSet) {
          shareName += " (";

          if (artistIsSet) {
            shareName += artist;
            if (albumIsSet) {
              shareName += ", ";
              shareName += album;
              if (yearIsSet) {
                shareName += ", ";
                shareName += year;
              }
            }
            else if (yearIsSet) {
              shareName += ", ";
              shareName += year;
            }
          }
          else if (albumIsSet) {
            shareName += album;
            if (yearIsSet) {
              shareName += ", ";
              shareName += year;
            }
          }
          else if (yearIsSet) {
            shareName += year;
          }

          shareName += ")";
        }

        if (audioPodcastItem.isRemote()) {
          if (shareName.length() > 0) {
            shareName += " ";
          }
          shareName += audioPodcastItem.uri;
        }
        text = shareName;
      }
      else {
        String url = audioPodcastItem.uri;
        if (url != null && url.length() > 0) {
          text = audioPodcastItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  public void onItemClick(int index) {
    // Negative indexes are ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Reuses one Toast, so a quick second message replaces the first instead of queueing behind it.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false. The
   * result decides whether ringtone setting is offered and allowed.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so this returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Remembers the pending sound type and row, then asks the user to open the system write-settings
   * screen for this package, whose result comes back to onActivityResult under
   * WRITE_SETTINGS_REQUEST_CODE. Any answer but OK, or cancelling the dialog, clears the pending
   * pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = itemIndex;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. showConfirmDialog
          // attaches this one listener to both buttons, so the negative case has to clear the
          // pending state here.
          case -1: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            String uriString = "package:com.norterio.anittaatencion";
            intent.setData(Uri.parse(uriString));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
          }
          break;

          case -2: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
          break;

          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Assigns the row as a ringtone, notification or alarm sound after making sure storage write
   * permission is held. Without it, the rationale dialog or the system request is shown with
   * typeCode as request code, so onRequestPermissionsResult can tell which sound type to finish.
   * With it, setRingtone runs at once and the pending pair is cleared.
   */
  private void setTrackAsSound(final int typeCode, final int itemIndex) {
    pendingRequestCode = typeCode;
    pendingTrackIndex = itemIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -1: {
                // Uses pendingRequestCode rather than typeCode, so the pair stored above must
                // still be set when OK is tapped.
                ActivityCompat.requestPermissions(Audio533127.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
              }
              break;

              case -2: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
              break;

              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
              break;

            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        String msg = getString(R.string.file_save_permission_request);
        showConfirmDialog(msg, clickListener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, typeCode);
      }
    }
    else {
      switch (typeCode) {
        case RINGTONE_CODE: {
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

        case NOTIFICATION_CODE: {
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

        case ALARM_CODE: {
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, and
   * the callers here pass only these three.
   */
  private String getSetSoundLabel(int type) {
    int msgId = -1;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        msgId = R.string.ringtone;
      }
      break;

      case RingtoneManager.TYPE_NOTIFICATION: {
        msgId = R.string.notification_sound;
      }
      break;

      case RingtoneManager.TYPE_ALARM: {
        msgId = R.string.alarm_sound;
      }
      break;

      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(msgId);
  }

  /**
   * Checks in order: external storage mounted, a playlist loaded, a valid index, not a live
   * stream, and for ringtones a telephony device; each failure shows a long toast. Otherwise
   * SetRingtoneService receives the item, the playlist's asset folder and the type;
   * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
   */
  private void setRingtone(int index, int type) {
    String scState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(scState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetSoundLabel(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetSoundLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The same listener serves the OK and cancel buttons, so callers switch on the which argument;
   * dismissing by back or an outside tap goes to cancelHandler.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener positiveHandler, DialogInterface.OnCancelListener cancelHandler) {
    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, positiveHandler).setNegativeButton(android.R.string.cancel, positiveHandler).setOnCancelListener(cancelHandler).create();
    dialog.show();
  }

  /**
   * Swaps the refresh item for a progress view. If the menu isn't built yet,
   * startProgressWhenReady is set instead and onCreateOptionsMenu starts the spinner later.
   */
  void startRefreshAnimation() {
    boolean cancel = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
      cancel = false;
    }
    startProgressWhenReady = cancel;
  }

  /**
   * Clears the spinner and any deferred request to start it.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  // Matches the loaded playlist with the one the service is playing and hands it to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service already holds a list, the new one is handed over only if it matches that
    // list's content or id; a list with a different id returns early so the service keeps its own.
    // Callers assign the playlist field to newPlaylist before calling, so matches here compares
    // the service list with the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist playingPlaylist = audioService.getPlaylist();
      if (playingPlaylist != null) {
        Playlist.validate();
        boolean sameList = playingPlaylist.matches(playlist);
        if (!sameList) {
          boolean sameName = playingPlaylist.isSameAs(newPlaylist);
          if (!sameName) {
            return;
          }
          // Recovers which row is playing. If the service list's current index is -1 or its item
          // differs from the service's current item, that item is looked up in the new list, first
          // as an item and then by uri. An item at index 3 of the old list that sits at index 5 of
          // the new one makes 5 current; a lookup that gives -1 is not applied.
          int currentTrackIndex = playingPlaylist.getCurrentIndex();
          if (currentTrackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
              currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOf(currentAudioItem.uri);
              }
            }
            else {
              currentTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new list takes the service's playback state before the hand-over.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // Reached when the service held no list or its list matched; a list with a different id
      // returned above.
      audioService.setPlaylist(newPlaylist);
      audioService.activePlayerType = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the service's local broadcasts; it is registered in onStart and removed in onStop.
   * Every action is ignored unless this screen's playlist is the one playing, so another screen's
   * playback doesn't change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");
        intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException for a name PlaybackState lacks.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
          }
          break;
          // Paused keeps the title and position and starts the blink, while Playing runs a full
          // refresh, which also restarts the progress loop.
          case Paused: {
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
          break;
          // Stopped resets position and buttons and blanks the title, unless it already reads
          // no_track.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
          break;
          // Preparing shows the service's now-playing text and the pause button and resets the
          // position to 0:00.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
          }
          break;
          default: {
          }
          break;
        }
        // Each state change redraws the list so rows can reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
        // Uses the cached seek bar only; the update is dropped while seekBar is null.
        if (seekBar != null) {
          int msec = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
          seekBar.setProgress(msec);
          setCurrentTime(TimeFormatter.format(msec));
        }
      }
      else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track. While the service is stopped, a non-empty text becomes an
        // empty title unless the title already reads no_track, matching the Stopped branch above.
        String nowPlayingText = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else {
        if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
          String errorText = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
          if (errorText != null) {
            setTrackTitle(errorText);
          }
        }
      }
    }
  }

  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's current
   * playlist with the saved modes, hand it to the service and rebuild the list; NOT_LOADED starts
   * an expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // needSync is decided against the old playlist field before it is replaced: true when the
        // service has no list or plays one with the same identity.
        boolean needSync = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          needSync = true;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // This local shadows the field, which is set from it just below.
        Playlist playlist = Audio533127_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio533127.this.playlist = playlist;
          Audio533127.this.playlist.repeatMode = repeatMode;
          Audio533127.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio533127.this.playlist);
          updateList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // Saves the loaded list back through the manager; the EXPANDED branch below does not
          // call savePlaylist.
          savePlaylist();
          if (needSync) {
            // Hands the new list to the service whenever needSync was set, independent of what
            // syncServicePlaylist decided.
            audioService.setPlaylist(Audio533127.this.playlist);
            audioService.activePlayerType = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaylistPlaying()) {
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean needSync = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          needSync = true;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist playlist = Audio533127_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio533127.this.playlist = playlist;
          Audio533127.this.playlist.repeatMode = repeatMode;
          Audio533127.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio533127.this.playlist);
          updateList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (needSync) {
            audioService.setPlaylist(Audio533127.this.playlist);
            audioService.activePlayerType = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if ("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for a status name PlaylistStatus lacks.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            // ERROR_LOADING falls through to ERROR_SAVING; neither changes the screen.
            case ERROR_LOADING: {
            }
            case ERROR_SAVING: {
            }
            break;

            case ERROR_EXPANDING: {
              stopRefreshAnimation();
            }
            break;
            default: {
            }
            break;
          }
        }
      }
    }
  }

  /**
   * The manager's static current playlist is the hand-off: it is set before the SAVE intent, which
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.norterio.anittaatencion.Audio533127.PlaylistManager.action.SAVE", null, this, Audio533127_PlaylistManager.class);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio533127_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.norterio.anittaatencion.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reconciles each playlist item's cache entry with files on disk off the main thread and returns
   * Boolean true when any entry changed, so onPostExecute redraws the list. With a service held it
   * also marks the current item PLAYING, STREAMING or PAUSED and turns other PLAYING or STREAMING
   * entries into STOPPED. isCancelled is checked before each item, so onStop's cancel ends the
   * loop early.
   */
  final class CacheRefreshTask extends AsyncTask {
    /**
     * Read on the worker thread and dereferenced without a check, so it must be set before
     * execute.
     */
    Audio533127 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean honorCache = CacheSettings.isCachingEnabled();
        boolean downloadEnabled = CacheSettings.isDownloadEnabled();
        if (activity.audioService != null) {
          boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, items are compared with an empty placeholder rather
          // than the service's current item.
          AudioItem currentAudioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean same = item.isSameAs(currentAudioItem);

              if (activity.cacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A cached entry is kept only when caching is enabled and its file path names an
                // existing file; otherwise it is marked not downloaded. With caching off, for
                // example, every cached entry here is cleared.
                if (cacheItem.cached) {
                  boolean needsRemoval = true;
                  if (honorCache) {
                    if (activity.cacheService != null) {
                      if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                        File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                        if (file.exists()) {
                          needsRemoval = false;
                        }
                      }
                    }
                  }
                  if (needsRemoval) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else {
                  // A non-cached entry in DOWNLOADED state goes back to NONE when its file is
                  // gone, or is marked downloaded when the file exists; both count as a change.
                  CacheItem.CacheState state = cacheItem.state;
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean needsRemoval = true;
                    if (honorCache) {
                      if (activity.cacheService != null) {
                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                          File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                          if (file.exists()) {
                            needsRemoval = false;
                          }
                        }
                      }
                    }
                    if (needsRemoval) {
                      activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    else {
                      activity.cacheService.setDownloaded(url, true);
                    }
                    changed = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // With downloadEnabled on, a QUEUED entry is queued again, but only for cacheable
                // tracks that are not live streams.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable()) {
                    if (!item.type.isLiveStream()) {
                      activity.cacheService.downloadFile(item.uri);
                    }
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on an item that isn't the service's current item
                  // of this list is stale and becomes STOPPED.
                  if (!sameList || !same) {
                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current item's state comes from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; a stopped service leaves the entry unchanged.
              if (sameList && same) {
                CacheItem.CacheState state = null;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                }
                if (state != null) {
                  activity.cacheService.setItemState(url, state);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no service held, the same file checks run without any play-state marks.
          int playlistSize = activity.playlist.size();
          for (int k = 0; k < playlistSize; k++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(k);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.isDownloaded(url)) {
                boolean needsRemoval = true;
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached) {
                  if (honorCache) {
                    if (activity.cacheService != null) {
                      if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                        File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                        if (file.exists()) {
                          needsRemoval = false;
                        }
                      }
                    }
                  }
                  if (needsRemoval) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else {
                  CacheItem.CacheState state = cacheItem.state;
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    if (honorCache) {
                      if (activity.cacheService != null) {
                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                          File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
                          if (file.exists()) {
                            needsRemoval = false;
                          }
                        }
                      }
                    }
                    if (needsRemoval) {
                      activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    else {
                      activity.cacheService.setDownloaded(url, true);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        if (activity.cacheService == null) {
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it is.
     */
    @Override
    protected final void onPostExecute(Object result) {
      result = (Boolean) result;
      if (!isCancelled()) {
        if (((Boolean) result).booleanValue()) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Inflates the control bar into its stub, wires the buttons and list, restores saved UI state,
   * then obtains the playlist. If the manager isn't already loading, an expandable playlist is
   * requested by a LOAD intent and arrives later by broadcast, while a plain one is built from
   * resources at once. If a load is under way only the flags are set, and the spinner restarts
   * when an expansion is running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio533127_activity_title);

    boolean wasShowingTrackInfo = false;

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout.
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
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

    // The list view must exist in audio_main; later methods use recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelRes == -1) {
      appLabelRes = ResourceUtils.getDefaultValue(this);
    }

    if (savedInstanceState != null) {
      // A metadata fetch still under way at recreation counts as showing track info, which zeroes
      // the maximum age passed to the manager below.
      showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null) {
        wasShowingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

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
      // -1 means no track was requested.
      autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    // Starting track 0 on its own is off; only an explicit AutoPlayTrack index asks for auto-play.
    autoPlayPending = false;
    if (!Audio533127_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio533127_track_types, R.array.Audio533127_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // A day is 24 × 60 × 60 × 1000 = 86,400,000 ms; the manager receives this as the saved
        // file's maximum age, or 0 when track info was showing.
        long maxAgeInMsec = 24 * 60 * 60 * 1000; // 1 day
        if (wasShowingTrackInfo || showingTrackInfo) {
          maxAgeInMsec = 0;
        }

        Intent loadIntent = new Intent("com.norterio.anittaatencion.Audio533127.PlaylistManager.action.LOAD", null, this, Audio533127_PlaylistManager.class);
        loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMsec);
        startService(loadIntent);
      }
      else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_NAME;
        Playlist.PlaylistExpander resourceExpander = playlistExpander.loadFromResources(this, R.array.Audio533127_track_files,
            R.array.Audio533127_track_titles, R.array.Audio533127_track_descriptions, R.array.Audio533127_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getSavedShuffleMode();
        resourceExpander.repeatMode = getSavedRepeatMode();
        resourceExpander.playlistId = getClass().getName();
        playlist = resourceExpander.build();
        updateList();
      }
    }
    else {
      // Without saved state the flags are worked out again from the resources; with it they were
      // restored above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio533127_track_types, R.array.Audio533127_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio533127_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.update();

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyToolbarColors(-1);
  }

  /**
   * Builds the two managed dialogs. TRACK_INFO clears showingTrackInfo when dismissed by OK or
   * cancel; cancelling the progress dialog cancels the running metadata task and forgets its item,
   * so it isn't resumed after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(infoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
      }
      break;

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              // Drops the cached dialog instance so the next showDialog builds it anew.
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progDialog;
      }
      break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Binds once to the audio service with a START action and registers three local receivers, each
   * only when not already registered; onStop undoes all of it. The final updatePlaybackUi uses
   * whatever service reference is held, and onServiceConnected refreshes again once the binding
   * connects.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent intent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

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

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.norterio.anittaatencion.Audio533127.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves the list position and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    saveListState();

    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache task,
   * unbinds, unregisters the receivers, and drops the cached title and seek bar views so they are
   * looked up again after a restart.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio533127_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Key names here must match the ones onCreate reads back, including LastBad7Html. The scroll
   * offset is written only while the info dialog is open and its scroll view is found.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && infoView != null) {
      View view = infoView.findViewById(R.id.scrollview);
      if (view != null) {
        int y = view.getScrollY();
        infoScrollY = y;
        outState.putInt("TrackInfoScrollY", infoScrollY);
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

  /**
   * The share item is pinned with an icon when shareInMenu is set. The refresh item is kept only
   * when needRefreshAction is set, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInMenu) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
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

  /**
   * Handles the options menu; items not marked handled go on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
      }
      break;

      // The current-track entry only shows the no_current_track toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
      }
      break;

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
      }
      break;

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;

      // Text from the prepared service comes first. Without it, the current row of the list is
      // used. With neither, the app's label from ResourceUtils.getLabel is put into the listening_to
      // string.
      case R.id.share: {
        String nowPlayingText = "";

        if (audioService != null && audioService.isPrepared()) {
          String name = audioService.getNowPlayingText();
          if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, name);
          }

          // A remote current item adds its uri after the text, separated by a space.
          AudioItem audioPodcastItem = audioService.getCurrentItem();
          if (audioPodcastItem != null) {
            if (audioPodcastItem.isRemote()) {
              if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
              }
              nowPlayingText += audioPodcastItem.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioPodcastItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(audioPodcastItem);
        }

        if (nowPlayingText.length() == 0) {
          String appLabel = ResourceUtils.getLabel(this, appLabelRes);
          nowPlayingText = getString(R.string.listening_to, appLabel);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(sendIntent);
        handled = true;
      }
      break;

      // The list position is saved before re-expanding, so the rebuilt list scrolls back to the
      // same row.
      case R.id.refresh: {
        saveListState();

        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
      }
      break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item) ? true : false;
    }
    else {
      return true;
    }
  }

  /**
   * Handles the transport and indicator buttons. Play hands this playlist to the service and
   * starts at its current index, or 0 with no playlist. Prev and next go to the service while this
   * playlist is playing; otherwise they only move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", itemIndex);
            intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

        case R.id.pause: {
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;

        case R.id.stop: {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;

        case R.id.prev: {
          if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          }
          else {
            if (playlist != null) {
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
        }
        break;

        case R.id.next: {
          if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          }
          else {
            if (playlist != null) {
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
        }
        break;

        case R.id.indicator_shuffle: {
          // The toggle starts from the saved mode, the same value the indicator and menu show.
          Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
          }
          else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
          }
        }
        break;

        case R.id.indicator_repeat: {
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
          // toast.
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          switch (repeatMode) {
            case OFF: {
              repeatMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            }
            break;

            case ALL_TRACKS: {
              repeatMode = Playlist.RepeatMode.OFF;
              setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            }
            break;

            case ONE_TRACK: {
              repeatMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            }
            break;
            default:
              break;
          }
        }
        break;

        default:
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names from activity_000_classes are handed to the base activity as the possible
    // parents.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Builds the long-press menu for a row. Each entry's item id is the row index and its group id
   * names the action onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification
   * sound, 3 alarm sound, 4 share. The ringtone entry also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Decodes the group id into an action and the item id into the row index. Sound entries go
   * straight to setTrackAsSound when settings may be written, otherwise first through the settings
   * permission dialog. Groups 11 to 19 drive cache and playback: download then play, download,
   * cancel download, play, pause, stop, rewind to the start, and delete.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 6: {
          if (playlist != null) {
            AudioItem audioPodcastItem = playlist.getItem(itemIndex);
            if (audioPodcastItem != null) {
              audioPodcastItem.type.isLiveStream();
              // Storing the item and showing the progress dialog starts the fetch, since
              // onPrepareDialog reads pendingItem.
              pendingItem = audioPodcastItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
        break;
        case 1: {
          boolean mayBeRingtone = ringtoneEnabled;
          if (mayBeRingtone) {
            if (canWriteSettings()) {
              setTrackAsSound(RINGTONE_CODE, itemIndex);
            }
            else {
              requestWriteSettingsPermission(RINGTONE_CODE, itemIndex);
            }
          }
        }
        break;
        case 2: {
          boolean mayBeNotification = notificationEnabled;
          if (mayBeNotification) {
            if (canWriteSettings()) {
              setTrackAsSound(NOTIFICATION_CODE, itemIndex);
            }
            else {
              requestWriteSettingsPermission(NOTIFICATION_CODE, itemIndex);
            }
          }
        }
        break;
        case 3: {
          boolean mayBeAlarm = alarmEnabled;
          if (mayBeAlarm) {
            if (canWriteSettings()) {
              setTrackAsSound(ALARM_CODE, itemIndex);
            }
            else {
              requestWriteSettingsPermission(ALARM_CODE, itemIndex);
            }
          }
        }
        break;
        case 4: {
          boolean mayBeShared = shareEnabled;
          if (mayBeShared) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioPodcastItem = playlist.getItem(itemIndex);
              if (audioPodcastItem != null) {
                String text = buildNowPlayingText(audioPodcastItem);
                if (text.length() == 0) {
                  String appLabel = ResourceUtils.getLabel(this, appLabelRes);
                  text = getString(R.string.listening_to, appLabel);
                }

                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
        }
        break;
        // Builds a PendingIntent that plays the row through AudioService with this playlist's id
        // and a nested PendingIntent that reloads the playlist file, then queues a download of the
        // uri with the play intent as its autoplay intent. A bound cache service takes the request
        // directly; otherwise a DOWNLOAD intent carries it.
        case 11: {
          if (playlist != null) {
            AudioItem audioPodcastItem = playlist.getItem(itemIndex);
            if (audioPodcastItem != null &&
                audioPodcastItem.isCacheable()) {
              if (!audioPodcastItem.type.isLiveStream()) {
                // A fresh request code from RequestCodes.next keeps this PendingIntent distinct,
                // since PendingIntent matching ignores extras.
                int requestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = audioPodcastItem.title;

                Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", playlist.playlistId);
                }
                playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX", Audio533127_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                }
                Intent loadIntent = Audio533127_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlayIntent != null) {
                  if (cacheService != null) {
                    cacheService.enqueueDownload(audioPodcastItem.uri, false, true, pendingPlayIntent);
                  }
                  else {
                    Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioPodcastItem.uri);
                    intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                    intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(intent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        }
        break;
        case 12: {
          if (playlist != null) {
            AudioItem audioPodcastItem = playlist.getItem(itemIndex);
            if (audioPodcastItem != null &&
                audioPodcastItem.isCacheable()) {
              if (!audioPodcastItem.type.isLiveStream()) {
                // Download without autoplay, using the same bound-or-intent choice as the entry
                // above.
                if (cacheService != null) {
                  cacheService.downloadFile(audioPodcastItem.uri);
                }
                else {
                  Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioPodcastItem.uri);
                  intent.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
        }
        break;
        case 13: {
          if (cacheService != null) {
            if (playlist != null) {
              AudioItem audioPodcastItem = playlist.getItem(itemIndex);
              if (audioPodcastItem != null) {
                cacheService.cancelDownload(audioPodcastItem.uri);
              }
            }
          }
        }
        break;
        case 14:
        case 15: {
          playTrack(itemIndex);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
        // Pause and stop act only when the row is the current one of the playing list; the inner
        // break leaves the switch early.
        case 16: {
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(itemIndex)) {
                  audioService.activePlayerType = 0;
                  audioService.setCastingEnabled(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                  break;
                }
              }
            }
          }
        }
        break;
        case 17: {
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(itemIndex)) {
                  audioService.activePlayerType = 0;
                  audioService.setCastingEnabled(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
                  break;
                }
              }
            }
          }
        }
        break;
        // Rewinding resets the row's saved cache progress to 0 and, when it is the current track
        // of the playing list, also seeks the service to 0; the list redraws only when something
        // was reset.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean makeTrackStart = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              audioService.activePlayerType = 0;
              audioService.setCastingEnabled(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(itemIndex), 0);
              }
              makeTrackStart = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(itemIndex), 0);
              makeTrackStart = true;
            }

            if (makeTrackStart) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
        // Deletes the cached file through the bound cache service, or by a DELETE intent when none
        // is bound.
        case 19: {
          if (playlist != null) {
            AudioItem audioPodcastItem = playlist.getItem(itemIndex);
            if (audioPodcastItem != null) {
              if (cacheService != null) {
                cacheService.deleteFile(audioPodcastItem.uri);
              }
              else {
                Intent intent = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioPodcastItem.uri);
                startService(intent);
              }
            }
          }
        }
        break;
        default: {
          return super.onContextItemSelected(item);
        }
      }
      return true;
    }
    else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * -1 means the swatch gave no background color; the text colors are applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(bodyTextColor);
  }

  /**
   * Returning from the write-settings screen retries the stored sound assignment when the grant
   * now holds, and drops it otherwise.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setTrackAsSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads reload on restart only for an expandable playlist.
    if (playlistExpandable) {
      AdManager.reload();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio533127_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Lowercases the type and appends a suffix: Audio gives audio_event.
   */
  private static String getAnalyticsEventName() {
    String lowerName = "Audio".toLowerCase();
    String name = lowerName + "_event";
    return name;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Runs on each showDialog. For TRACK_INFO it sets the title and shows artist, album, year,
   * stream status and description only when each text is non-empty, hiding heading, divider and
   * text together otherwise. For GETTING_TRACK_INFO it starts the metadata fetch for pendingItem,
   * choosing the task by the item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && infoView != null) {
        TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeadingView = infoView.findViewById(R.id.artist_heading);
        View artistLineView = infoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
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
        }
        else {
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

        View albumHeadingView = infoView.findViewById(R.id.album_heading);
        View albumLineView = infoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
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
        }
        else {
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

        View yearHeadingView = infoView.findViewById(R.id.year_heading);
        View yearLineView = infoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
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
        }
        else {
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

        View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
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
        }
        else {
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

        View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
        View descriptionLineView = infoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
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
            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the restored offset can be
              // reached.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        }
        else {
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
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams use MetadataTask unless the uri equals lastBadHtml, in which case the dialog
      // opens at once with empty metadata; assets are read through a file descriptor; any other
      // item goes to StreamMetadataTask.
      final AudioItem audioPodcastItem = pendingItem;
      if (audioPodcastItem != null) {
        if (audioPodcastItem.type.isLiveStream()) {
          boolean process = differsFromLastBad(audioPodcastItem.uri);
          if (process) {
            pendingItem = audioPodcastItem;
            MetadataTask metadataTask = new MetadataTask(new OnMetadataAvailableListener() {
              public void onMetadataAvailable(TrackMetadata info) {
                showTrackInfo(audioPodcastItem, info instanceof TrackMetadata ? (TrackMetadata) info : TrackMetadata.empty());
              }
            });
            infoTask = metadataTask;
            metadataTask.execute(new String[]{audioPodcastItem.uri});
          }
          else {
            showTrackInfo(audioPodcastItem, TrackMetadata.empty());
          }
        }
        else {
          pendingItem = audioPodcastItem;
          OnMetadataAvailableListener resultHandler = new OnMetadataAvailableListener() {
            public void onMetadataAvailable(final TrackMetadata info) {
              // Dialog work is posted to the handler, which was created with the activity on the
              // main thread, so it runs there whatever thread onMetadataAvailable was called on.
              if (info != TrackMetadata.empty()) {
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      TrackMetadata trackInfo = info;
                      trackInfoTitle = trackInfo.getSongTitle();
                      trackInfoArtist = trackInfo.artist;
                      trackInfoAlbum = trackInfo.album;
                      trackInfoYear = trackInfo.year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = audioPodcastItem.description;
                      infoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
              else {
                // The shared empty instance falls back to showTrackInfo, which shows the item's
                // own title and description.
                showTrackInfo(audioPodcastItem, TrackMetadata.empty());
              }
            }
          };
          if (audioPodcastItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
            infoTask = assetInfoTask;
            try {
              String filename = audioPodcastItem.uri;
              // An asset inside the playlist's asset folder opens as folder/uri, so folder a and
              // uri b.mp3 give a/b.mp3; a null or empty folder opens the uri as given.
              String folderName = playlist.assetFolder;
              if (folderName != null && !"".equals(folderName)) {
                filename = folderName + "/" + filename;
              }
              AssetFileDescriptor fd = getAssets().openFd(filename);
              assetInfoTask.execute(new AssetFileDescriptor[]{fd});
            }
            catch (IOException e) {
              // An asset that can't be opened still gets the info dialog, with empty metadata.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    showTrackInfo(audioPodcastItem, TrackMetadata.empty());
                  }
                });
              }
            }
          }
          else {
            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(resultHandler);
            infoTask = streamMetadataTask;
            streamMetadataTask.execute(new String[]{audioPodcastItem.uri});
          }
        }
      }
      else {
        // With no pending item the progress dialog is removed and an error toast shown instead.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              Toast.makeText(Audio533127.this, R.string.error_url_is_empty, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * False for a null url or one equal to lastBadHtml.
   */
  private boolean differsFromLastBad(String url) {
    boolean differs = url != null && !url.equals(lastBadHtml);
    return differs;
  }

  /**
   * Shows stream-style info for an item. Null or empty metadata gives only the item title and
   * description; otherwise the title gains the song title and a status block lists online state,
   * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year
   * are cleared, and all dialog work is posted to the handler.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String infoText = "";
          if (metadata == null ||
              metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
          }
          else {
            String[] lineSeparators = new String[1];
            lineSeparators[0] = "line.separator";
            String lineSeparator = System.getProperty(lineSeparators[0]);
            if (metadata.getSongTitle().length() > 0) {
              // Two separators leave a blank line, so title T and song S read as T, an empty line,
              // then S.
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // A status of 0 reads offline; any other value reads online.
            infoText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            infoText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
            infoText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
            infoText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
            infoText += getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          trackInfoShoutcast = infoText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(Audio533127.DIALOG_TRACK_INFO);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Cancels any metadata fetch and stops the blink so neither touches this activity after it is
   * destroyed.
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
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    Object result = super.onRetainCustomNonConfigurationInstance();
    return result;
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens; a repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem parentMenu;
    SubMenu subMenu;

    parentMenu = menu.findItem(R.id.shuffle_mode);
    if (parentMenu != null) {
      subMenu = parentMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    parentMenu = menu.findItem(R.id.repeat_mode);
    if (parentMenu != null) {
      subMenu = parentMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int subItemId = -1;
        switch (repeatMode) {
          case ALL_TRACKS: {
            subItemId = R.id.repeat_mode_all;
          }
          break;
          case ONE_TRACK: {
            subItemId = R.id.repeat_mode_single;
          }
          break;
          default: {
            subItemId = R.id.repeat_mode_off;
          }
          break;
        }
        MenuItem item = subMenu.findItem(subItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the sound type code from setTrackAsSound, so a grant finishes that
   * assignment for pendingTrackIndex. The pending pair is cleared after every result, granted or
   * not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_CODE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case NOTIFICATION_CODE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case ALARM_CODE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
}
