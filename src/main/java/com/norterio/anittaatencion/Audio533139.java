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

public class Audio533139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * -1 until onCreate reads the app label resource. It names the share text when no track can be
   * described.
   */
  int appLabelRes = -1;

  //Grant ringtone modify permission
  private static final int GRANT_PERMISSION_TO_SET_RING_TONE_REQUEST_CODE = 50;

  // permission request codes for the ringtone types
  private static final int SET_AS_RINGTONE = 1;
  /**
   * These values double as permission request codes in onRequestPermissionsResult and as action
   * codes in requestStoragePermissionAndSet. They must stay distinct from each other and from
   * GRANT_PERMISSION_TO_SET_RING_TONE_REQUEST_CODE.
   */
  private static final int SET_AS_NOTIFICATION_SOUND = 2;
  private static final int SET_AS_ALARM_SOUND = 3;

  // dialog ids
  private static final int DIALOG_ID_TRACK_INFO = 2;
  /**
   * Managed dialog ids for showDialog; they must stay distinct.
   */
  private static final int DIALOG_ID_GETTING_INFO = 3;

  // context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * The group id selects the action in onContextItemSelected, while the item id carries the list
   * position.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_AUTO_PLAY_CACHED_ITEM = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY_ITEM_NOW = 14;
  private static final int MENU_GROUP_RESUME_ITEM = 15;
  private static final int MENU_GROUP_PAUSE_ITEM = 16;
  private static final int MENU_GROUP_STOP_ITEM = 17;
  private static final int MENU_GROUP_REWIND_PLAY_ITEM = 18;
  private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

  // pending action when permission request returns
  private int pendingRequestCode = -1;
  /**
   * -1 means no pending action.
   */
  private int pendingPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;   // reuse single toast instance

  // track info dialog
  View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  TrackInfoTask infoTask;
  AudioItem pendingTrack;
  volatile String lastBadHtml;

  // references
  private Playlist playlist;
  private AudioService audioService;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private CacheRequest cacheRequest;
  private AudioCacheService audioCacheService;

  // configuration
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  private boolean serviceBound = false;
  /**
   * True from bindService until onStop unbinds.
   */
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  private static boolean defaultFlag = true;
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  /**
   * refreshPending marks a show of the refresh item requested before the menu existed.
   * needsRefresh keeps the refresh item in the menu.
   */
  private boolean refreshPending;
  private boolean needsRefresh;
  private MenuItem refreshItem;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  private int toolbarColor;
  private boolean blinkVisible = false;
  private final Handler mainHandler = new Handler();

  private boolean playlistExpandable;
  private boolean retainingInstance;
  /**
   * autoPlayPending asks for track 0; autoPlayTrack asks for a given track, with -1 meaning none.
   * Each request is consumed once.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private int rotation = -1;

  /**
   * The last text given to setTitleText, saved across recreation.
   */
  private String statusText;

  private PlaylistCacheTask cacheTask;

  //------------------------------------------------------------------------------------------

  // used to bind to the AudioService
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      // obtain reference to service
      final ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // configure play/pause and seek bar
      updatePlaybackUi();

      // if we are playing this playlist and we are paused
      if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        // Paused on this playlist: the blinker is stopped, matching the Paused broadcast handling.
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }

      // if we have a playlist and a service
      if ((playlist != null) && (audioService != null)) {

        // get the playlist from the service
        Playlist svcPlaylist = audioService.getPlaylist();

        // if the service has a non-empty playlist
        if (svcPlaylist != null && svcPlaylist.size() != 0) {

          // if our playlist matches the service's
          if (playlist.isSameAs(svcPlaylist)) {

            // use the service playlist (since it is the 'official' list for this playlist id)
            playlist = svcPlaylist;

            // make sure the service 'does nothing' since we are already playing
            audioService.activePlayerType = 0;
            // The playlists match, so the service is already set up. startIndex 0 and no autostart
            // keep this bind from changing the current track.
            audioService.setCastingEnabled(false);

            // make sure the recycler uses the most up-to-date playlist instance
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }

        // otherwise: give the activity playlist to the service
        else {
          // A missing or empty service playlist takes the activity's playlist, without starting
          // playback.
          audioService.setPlaylist(playlist);

          // set the start index and do not start
          audioService.activePlayerType = 0;
          audioService.setCastingEnabled(false);
        }

        //if we should autoplay a selected track
        if (autoPlayTrack >= 0) {

          // call play track to start the new track
          playTrack(autoPlayTrack);

          // reset
          autoPlayTrack = -1;
          // Both autoplay requests are cleared, so a later reconnect does not start a track again.
          // A specific track takes precedence over track 0.
          autoPlayPending = false;
        }

        //if we need to autoplay the first track
        else if (autoPlayPending) {

          // call play track to start the first track
          playTrack(0);

          // reset
          autoPlayPending = false;
        }
      }

      // flag the saved modes
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  // used to bind to the AudioCacheService
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder iBinder) {

      // obtain reference to service
      final ServiceBinder binder = (ServiceBinder) iBinder;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // select the shared cache file
      audioCacheService.selectFile("audio_cache.dat");

      // merge any new cache entrants from the older, activity-specific file
      audioCacheService.mergeFromCache("Audio533139_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {

      cacheBound = false;
      // A cache request tied to the lost service is dropped along with it.
      cacheRequest = null;
    }
  };

  // toggles the current time view while the blinker runs
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // Each tick flips blinkVisible, so the time view shows on one tick and hides on the next.
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (null != audioService) {
        if (null != seekBar) {
          final int position = audioService.getCurrentPosition();
          // -1 means no position is known, so the time text shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Reposting only while playing lets the runnable stop itself on pause or stop.
            // updatePlaybackUi posts it again.
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  //------------------------------------------------------------------------------------------

  private static String getEventName() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  //------------------------------------------------------------------------------------------

  private boolean isPhone() {
    // Defaults to a phone when no TelephonyManager is available, so the ringtone option stays.
    boolean isPhone = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return isPhone;
  }

  private void applyThemeColors(int lightVibrantColor) {

    // determine base color
    if (lightVibrantColor == -1) {

      // With no swatch color, primary comes from the toolbar theme. If that attribute is missing,
      // primaryColor keeps its earlier value.
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, resId);
        this.primaryColor = ThemeUtils.getTextColor(themedContext);
      }
    } else {
      this.primaryColor = lightVibrantColor;
    }

    // determine accent color
    this.accentColor = this.primaryColor;
    // Accent starts as the primary color and is blended with the toolbar theme when one resolves.
    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, resId);
      this.accentColor = ThemeUtils.getInactiveColor(themedContext, primaryColor);
    }

    ImageView imageView;

    // apply primary color to: play button
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // apply primary color to: pause button
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;

    // apply primary color to: track title
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    // apply primary color to: current time
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    // apply primary color to: prev button
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // apply primary color to: next button
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // apply accent color to: shuffle indicator
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // apply accent color to: repeat indicator
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // apply primary color to: total time
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  private void updatePlaybackUi() {

    // Without a seek bar, the whole update is skipped, including the list redraw in the idle
    // branch.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // if have an active audio service, a playlist, and it is playing our playlist
    if ((audioService != null) && (isPlayingThisPlaylist())) {

      // enable seek bar
      seekBar.setEnabled(true);

      // if the audio service has a track
      if (audioService.isPrepared()) {

        // update the audio track duration
        seekBar.setMax(audioService.getDuration());

        // update the current track UI with the audio track's title
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          // The service title replaces the shown text only when no title view is cached, no text
          // was set, or the text is the no-track string. A now-playing or error message already on
          // screen is kept.
          setTitleText(audioService.getNowPlayingText());
        }

        // update the audio track's position
        final int position = audioService.getCurrentPosition();
        // -1 means the service has no position yet, so the bar and time fall back to zero.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        // update the audio track's duration
        final int duration = audioService.getDuration();
        setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

        // if the audio service is playing
        if (audioService.isPlaying()) {

          // post a timed runnable in 1 second which will update the seek bar progress, etc.
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      // respond when the user changes the seek position
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }

        // The fromUser check filters out the setProgress calls made by this class, which would
        // otherwise seek the service to its own position. The time text follows the thumb even
        // when the service is on another playlist.
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // if the service is active and we are playing this playlist and the progress changes
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
      });

      // indicate the appropriate play/pause state
      updatePlayPauseButtons(audioService.isPlaying());
    } else {

      // disable seek bar
      seekBar.setEnabled(false);
      // Not playing this playlist: the controls reset, the title shows no-track, and the time
      // blinks.
      seekBar.setProgress(0);

      // show the play button
      updatePlayPauseButtons(false);

      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(R.string.no_track));
      startBlinking();

      // tell the recycler's adapter to redraw itself
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void setTitleText(String text) {
    // statusText keeps the text even when the view is missing, both for onSaveInstanceState and
    // for the title checks.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
      return;
    }

    // SHUFFLE keeps the current drawable and takes the primary tint. Other modes use the plain
    // icon in the accent tint.
    switch (shuffleMode) {
      case SEQUENTIAL: {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case SHUFFLE: {
        indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      default: {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }

    // Active modes take the primary tint, and ONE_TRACK gets its own icon. OFF and unknown modes
    // use the accent tint.
    switch (repeatMode) {
      case OFF: {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case ONE_TRACK: {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case ALL_TRACKS: {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      default: {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  // flag the saved shuffle and repeat modes
  private void updateModeIndicators() {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  private void showToast(String toastText) {

    // show toast center bottom
    if (toastText != null && toastText.length() > 0) {
      // One Toast is reused, so quick taps replace the text instead of queuing toasts. Null or
      // empty text shows nothing, which lets menu callers pass null.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

    if (playlist != null) {
      // set the playlist's shuffle mode
      playlist.shuffleMode = shuffleMode;
      // The activity playlist is reshuffled on every switch to SHUFFLE.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // get the active service's playlist
    Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

    // if the playlist is valid
    if (svcPlaylist != null) {

      // set the playlist's shuffle mode and refresh the play order if required
      svcPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service playlist is reshuffled only when its content differs from the activity
        // playlist, so matching content is not shuffled a second time.
        if ((playlist == null) || !svcPlaylist.isSameOrder(playlist)) {
          svcPlaylist.shuffle();
        }
      }
    }

    // flag the new shuffle mode
    updateShuffleIndicator(shuffleMode);

    // save the playlist's shuffle mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name and parsed with valueOf in getSavedShuffleMode, so renaming a
        // constant breaks reading stored values. commit writes synchronously.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    showToast(toastText);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

    // set the mode to each entity
    if (audioService != null) {
      // The service gets the mode through its setter, while the playlist field is set directly.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // flag the new repeat mode
    updateRepeatIndicator(repeatMode);

    // save the playlist's repeat mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name, with the same valueOf rule as the shuffle mode.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    showToast(toastText);
  }

  /**
   * Called when the user clicks an audio item in the list.
   */
  @Override
  public final void onItemClick(int position) {

    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  private boolean canWriteSettings() {

    boolean canWriteSettings = true;
    // Before API 23, WRITE_SETTINGS is granted at install, so no runtime check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // if the 'modify system settings' permission is available
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * position is a list index and type is a RingtoneManager type. Checks run in order: storage
   * mounted, playlist present, valid position, not live, and phone hardware for ringtones.
   */
  private void setAsRingtone(int position, int type) {

    // if external storage is mounted
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      // if we have an audio track list
      if (playlist != null) {

        // get the selected list item
        AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (audioItem != null) {

          // if the selected audio item is live
          if (audioItem.type.isLiveStream()) {

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }

          // a device without phone hardware cannot use the item as its ringtone
          else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {

            // set the selected item as the specified ringtone type
            // use background service so we can set 2 or more ringtones at the same time
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {

          // the activity could not get the selected item
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {

        // the activity has no playlist (which should not happen)
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {

      // external storage is not mounted
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private SharedPreferences getPrefs() {
    // A fixed file name, unlike getPreferences, which is per activity and holds the list position
    // and play state.
    return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", Context.MODE_PRIVATE);
  }

  // save the playlist to a file using the same filename as the audio list file
  private void savePlaylistFile() {

    // send request to save playlist
    Intent intent = new Intent("com.norterio.anittaatencion.Audio533139.PlaylistManager.action.SAVE", null, this, Audio533139_PlaylistManager.class);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533139_playlist.json");

    // set the playlist to force a save of a static playlist
    Audio533139_PlaylistManager.setCurrentPlaylist(playlist);

    // setCurrentPlaylist runs before startService, so the manager has the playlist when SAVE is
    // handled.
    startService(intent);
  }

  // get the shuffle mode from preferences
  // if fails get the shuffle mode from the playlist
  // if the playlist is not available, get the shuffle mode from the service
  // if the service is not available, return SEQUENTIAL mode
  private Playlist.ShuffleMode getSavedShuffleMode() {

    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf never returns null and the default is SEQUENTIAL, so the fallbacks below apply
      // only when getPrefs returns null. An unknown stored name throws IllegalArgumentException.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  // get the repeat mode from preferences
  // if fails get the repeat mode from the playlist
  // if the playlist is not available, get the repeat mode from the service
  // if the service is not available, return OFF mode
  private Playlist.RepeatMode getSavedRepeatMode() {

    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // As with the shuffle mode, the fallbacks apply only without preferences, and an unknown
      // name throws.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  // hand a newly loaded playlist to the service, keeping the service's current track and state
  private void synchronizePlaylist(Playlist newPlaylist) {

    if ((audioService != null) && (newPlaylist != null)) {

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // Callers assign playlist = newPlaylist before calling, so this compares the service
        // playlist with the new one. When they are the same object, the index search is skipped.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // A service playing an unrelated playlist is left untouched, and so is its playlist.
            return;
          }

          // find the service's current track in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only while it still points at the service's current
          // item. Otherwise the item is looked up in the new list, first as an item and then by
          // its URL.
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
          // An index of -1 leaves the new playlist's current position as it was loaded.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state even when no matching track was
        // found.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.activePlayerType = 0;
    }
  }

  private void expandPlaylist() {

    Intent intent = new Intent("com.norterio.anittaatencion.Audio533139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533139_PlaylistManager.class);

    // prepare the playlist to be expanded
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // This is the same storage key used in onCreate for the resource-built playlist.
    expander.path = "Audio533139/playlist_974013_245788_533139";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.playlistId = getClass().getName();

    // The empty playlist is handed over before the EXPAND intent, so the manager already holds it
    // when the intent is handled.
    Audio533139_PlaylistManager.setCurrentPlaylist(expander.build());

    // send to expand the incomplete playlist
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533139_track_files);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533139_track_titles);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533139_track_descriptions);
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533139_track_types);
    // Same file name as the LOAD and SAVE requests.
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533139_playlist.json");

    // save the playlist once it has been expanded
    intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshItem();
  }

  private void savePlaylistState() {

    if (layoutManager != null) {
      // remember the recycler view position
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1, meaning no fully visible row as in an empty list, is stored as 0.
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }

      // remember the audio list position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  void refreshPlaylistAdapter() {

    if (recycler == null) {
      return;
    }

    // if no adapter has been assigned
    if (recycler.getAdapter() == null) {

      // create the adapter with the row layout for this activity
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533139));
    } else {

      // update the recycler's adapter
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // move the recycler to the saved position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {

      // Scrolls to the position saved by savePlaylistState, or 0 when none was saved.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // if the list and the service are valid
    if ((playlist != null) && (audioService != null)) {

      // if should start a specific track...
      if (autoPlayTrack >= 0) {
        // determine if the service's playlist matches the requested playlist
        boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // play the requested track if the service is active,
        // or if it is paused on a different playlist
        if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
          // Plays when the service is active or paused on another playlist. A service paused on
          // this playlist keeps its place.
          playTrack(autoPlayTrack);
        }

        // use the track
        autoPlayTrack = -1;
      }

      // otherwise if should start the first track...
      else {
        if (!autoPlayPending) {
          return;
        }
        // determine if the service's playlist matches the requested playlist
        boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // play the first track if the service is active,
        // or if it is paused on a different playlist
        if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
          playTrack(0);
        }
      }

      // allow for subsequent play states to be preserved
      autoPlayPending = false;
    }
  }

  private void playTrack(int index) {

    // make sure the playlist's current position is correct
    if (playlist != null) {
      // The cursor moves before the lookup, even when the index yields no item.
      playlist.setCurrentIndex(index);
    }

    // get the item at the specified index
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
    // With no adapter or no item at the index, nothing starts.
    if (item == null) {
      return;
    }

    // if we have a service
    if (audioService != null) {

      // configure the audio service
      audioService.setPlaylist(playlist);
      audioService.activePlayerType = 0;

      // do not use autostart here: we specifically indicate the PLAY action
      audioService.setCastingEnabled(false);

      // create the play action intent
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      // set the track index to play when the service starts
      startIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", index);

      // start the service
      startService(startIntent);

      // Clearing the cached title view makes updatePlaybackUi take the title from the service
      // again, because its title test treats a null view as unset.
      titleView = null;

      // When not yet bound, the connection callback refreshes the UI; otherwise it is refreshed
      // here.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {

    // While another playlist plays, the play button still shows.
    boolean playing = isPlaying && isPlayingThisPlaylist();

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

  private void requestStoragePermissionAndSet(int requestCode, int position) {

    // save the pending action
    pendingRequestCode = requestCode;
    // Saved first, so onRequestPermissionsResult or the rationale dialog can finish the action
    // later.
    pendingPosition = position;

    // request write external storage permission
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // With a rationale to show, the request waits for the user's OK and uses pendingRequestCode
      // as its request code. The result then lands in the matching case of
      // onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
              switch (which) {
                // A negative or unknown choice drops the pending action; only the positive one
                // asks for the permission.
                case Dialog.BUTTON_NEGATIVE: {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
                }
                case Dialog.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(Audio533139.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;
                }
                default: {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
              pendingRequestCode = -1;
              pendingPosition = -1;
            }
          });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }

    // set the ringtone now
    switch (requestCode) {

      case SET_AS_RINGTONE: {

        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case SET_AS_NOTIFICATION_SOUND: {

        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case SET_AS_ALARM_SOUND: {

        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
        break;
    }
    // Cleared once the action has run or the request code matched no case.
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  private boolean isPlayingThisPlaylist() {

    // the playlist is playing if the activity's playlist matches the service's active playlist
    return (audioService != null)
      && (playlist != null)
      && (playlist.isSameAs(audioService.getPlaylist()));
  }

  private void setCurrentTimeText(String value) {

    // look for loss of reference prior to use
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(value);
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {

    final int resId;
    switch (ringtoneType) {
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
        // Only the three RingtoneManager types are accepted; anything else throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  private void setTotalTimeText(String value) {

    // look for loss of reference prior to use
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(value);
    }
  }

  void showRefreshItem() {

    // Before the menu exists, refreshPending records the request, and onCreateOptionsMenu applies
    // it.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void hideRefreshItem() {

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    // Hiding always clears a deferred show.
    refreshPending = false;
  }

  void startBlinking() {

    if (blinkTimer != null) {
      if (currentTimeView != null) {
        // Blinking needs currentTimeView already looked up, so it does not start before the first
        // setCurrentTimeText.
        blinkTimer.start();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean isCacheFileAvailable(String fileName) {
    // False with no cache service or an empty name; otherwise it checks the file on disk.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
      && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Builds the share text. Title "Song", album "Best" and year "2001" give "Song (Best, 2001)",
   * and artist "Band" alone gives "Song (Band)". A URL follows after one space; with no title,
   * only the URL is used, and the result always goes through the listening_to string.
   */
  private String describeTrack(AudioItem item) {

    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.subtitle;
        String artist = item.episodeIndex;
        String year = item.episodeCount;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // if we have potential artist, album, or year metadata
        if (hasAlbum || hasArtist || hasYear) {

          // append (ALBUM, ARTIST, YEAR) to the title
          String details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasArtist) {
            details += artist;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }
        result = title;

        // append the URL if there is one
        if (item.isRemote()) {

          // if we have an existing result
          if (result.length() > 0) {
            result += " ";
          }

          // append the URL
          result += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

  private boolean isNewHtml(String html) {

    boolean newHtml = false;
    // Null never counts as new; any other value counts unless it equals lastBadHtml.
    if (html != null) {

      if (!html.equals(lastBadHtml)) {
        newHtml = true;
      }
    }
    return newHtml;
  }

  private void requestWriteSettingsAndSet(int requestCode, final int position) {

    // save the pending action
    pendingRequestCode = requestCode;
    // Saved before the dialog, so onActivityResult can resume the action.
    pendingPosition = position;

    // explain the permission request before the system settings request
    this.showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
          switch (which) {
            case Dialog.BUTTON_NEGATIVE: {
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
            }
            case Dialog.BUTTON_POSITIVE: {
              // Opens this package's write-settings screen. onActivityResult picks up the return
              // under GRANT_PERMISSION_TO_SET_RING_TONE_REQUEST_CODE.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
              startActivityForResult(intent, GRANT_PERMISSION_TO_SET_RING_TONE_REQUEST_CODE);
              break;
            }
            default: {
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
      });
  }

  private void showConfirmDialog(
    String message,
    DialogInterface.OnClickListener onClickListener,
    DialogInterface.OnCancelListener onCancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {

    // clear references
    infoTask = null;
    // Both are cleared before the post, so state saved in the meantime no longer queues the
    // request again.
    pendingTrack = null;

    // show the metadata
    if (mainHandler != null) {
      // Posted to the main thread, because the thread of the metadata callback is not assumed.
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          // dismiss the current dialog
          removeDialog(DIALOG_ID_GETTING_INFO);

          // if we have valid metadata
          String shoutcastInfo;
          if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {

            // update the dialog titles
            String newLine = System.getProperty("line.separator");
            // With a stream name, the title reads the item title, a blank line, then the stream
            // name.
            trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ?
              item.title + newLine + newLine + trackMetadata.getSongTitle() : item.title;
            shoutcastInfo = getString((trackMetadata.status != 0) ?
              R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
              getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine +
              getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, trackMetadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          }
          trackInfoShoutcast = shoutcastInfo;
          // Stream metadata has no artist, album or year, so those sections stay hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // show the custom dialog
          showingTrackInfo = true;
          showDialog(DIALOG_ID_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Receives playback events from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Every broadcast, error messages included, is ignored unless the service is playing this
      // activity's playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      // state changed
      if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {

        // update with the appropriate state
        String state = intent.getStringExtra("com.norterio.anittaatencion.extra.STATE");

        intent.getIntExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);

        // state must be a PlaybackState name. A missing extra passes null to valueOf, which
        // throws.
        switch (AudioService.PlaybackState.valueOf(state)) {

          case Preparing:

            // update the audio track's title
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            startBlinking();

            // initialize the audio track's position
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          case Stopped:

            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startBlinking();
            // A stop blanks a real title but leaves the no-track text in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;

          case Playing:

            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            if (currentTimeView != null) {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:

            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;

          default:
            break;
        }

        // tell the recycler's adapter to redraw itself
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      // position changed
      else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int newPosition = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormatter.format(newPosition));
        }
      }
      // now playing text changed
      else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track string. While the service is stopped, new text blanks a
        // real title instead of replacing it.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
          && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
          && statusText != null
          && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTitleText(text);
      }
      // track changed
      else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action)) {
        // do nothing
      }
      // error
      else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
        // notify the user of the error
        String message = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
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

      // LOADED and EXPANDED both adopt the manager's playlist. NOT_LOADED falls back to expanding
      // from the resource arrays.
      String action = intent.getAction();

      // if the playlist has been loaded
      if ("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // the service takes the new playlist unless it is on a different playlist
        boolean updateService = true;
        // This test compares against the old activity playlist, so it must run before playlist is
        // replaced below. A service already on a different playlist keeps its own.
        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
          updateService = false;
        }

        // get user preferences for shuffle and repeat mode
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Read before the new playlist is taken, so the stored preferences, not the loaded file,
        // decide both modes.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // get the playlist from the playlist manager
        Playlist newPlaylist = Audio533139_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {

          // use the new playlist
          playlist = newPlaylist;
          // use user preferences for shuffle and repeat mode
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Syncing runs before the adapter refresh, so the list and any pending autoplay see the
          // current index copied from the service.
          synchronizePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          // Only the loaded branch saves here. The expand request already asked the manager to
          // save after expanding.
          savePlaylistFile();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
          }

          updatePlaybackUi();
          // When paused on this playlist, the blinker stays off, as the Paused broadcast also
          // does.
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }
        }
      }

      // if the playlist has not been loaded
      else if ("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // expand the playlist instead
        expandPlaylist();
      }

      // if the playlist has been expanded
      else if ("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // the service takes the new playlist unless it is on a different playlist
        boolean updateService = true;
        // As with the loaded case, this must run before playlist is replaced, because it compares
        // against the old activity playlist. A service on a different playlist keeps its own.
        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
          updateService = false;
        }

        // get user preferences for shuffle and repeat mode
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // get the expanded playlist from the playlist manager
        Playlist newPlaylist = Audio533139_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {

          // use the new playlist
          playlist = newPlaylist;
          // use user preferences for shuffle and repeat mode
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          synchronizePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
          }
        }

        // Hidden even when the manager returned no playlist.
        hideRefreshItem();
      }

      // if the playlist has been saved
      else if ("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // do nothing
      }

      // if there is a general error
      else if ("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.ERROR".equals(action)) {

        String status = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
        if (status != null) {

          // status must be a PlaylistStatus name, or valueOf throws. Only an expansion failure
          // hides the refresh item.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING: {

              hideRefreshItem();
              break;
            }
            default:
              break;
          }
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

  //------------------------------------------------------------------------------------------

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio533139_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  // handle custom window colors
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  // determine if this activity is a detail activity
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // determine if the content view has a toolbar
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  // determine if the parent activity is reachable with the 'material' launcher
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // update the ad layout
    findViewById(R.id.contentAdLayout);
    AdManager.update();
  }

  //------------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // set the activity title
    setToolbarTitle(R.string.Audio533139_activity_title);

    // inflate the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // This leaves the inflated layout's own root id in place.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // enable the play, pause, prev, next, shuffle and repeat buttons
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
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    recycler = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recycler.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (appLabelRes == -1) {
      appLabelRes = ResourceUtils.getDefaultValue(this);
    }

    boolean infoTaskQueued = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys read here must match those written in onSaveInstanceState, including LastBad7Html.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      infoTaskQueued = (pendingTrack != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Restores the title text saved in onSaveInstanceState.
        setTitleText(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {

      // get the track to autostart
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay of the first track is off. Only an AutoPlayTrack extra of 0 or more asks
    // refreshPlaylistAdapter or the service connection to start a track.
    autoPlayPending = false;

    // A second LOAD is not sent while the manager is still loading.
    if (!Audio533139_PlaylistManager.isLoading(this)) {

      // determine if the playlist must be loaded and expanded
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio533139_track_types, R.array.Audio533139_track_files);
      if (playlistExpandable) {
        // Expandable playlists get a refresh item. A saved playlist file may be up to a day old
        // (24 × 60 × 60 × 1000 = 86,400,000 ms); while track info is shown or pending, the age
        // limit passed is 0.
        needsRefresh = true;

        // accept a saved playlist up to a day old unless track info is being shown or requested
        long maxAgeMillis = ((showingTrackInfo == false) && (infoTaskQueued == false)) ? 86400000L : 0L;

        // send request to load playlist
        Intent playlistIntent = new Intent("com.norterio.anittaatencion.Audio533139.PlaylistManager.action.LOAD", null, this, Audio533139_PlaylistManager.class);
        playlistIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", "Audio533139_playlist.json");
        playlistIntent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
      }

      // use the default playlist
      else {

        // Non-expandable playlists are built directly from the resource arrays, using the same
        // storage key as expandPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio533139/playlist_974013_245788_533139";
        Playlist.PlaylistExpander resources = expander.loadFromResources(this, R.array.Audio533139_track_files, R.array.Audio533139_track_titles, R.array.Audio533139_track_descriptions, R.array.Audio533139_track_types);
        resources.loadMode = Playlist.LoadMode.AUTOMATIC;
        resources.shuffleMode = getSavedShuffleMode();
        resources.repeatMode = getSavedRepeatMode();
        resources.playlistId = this.getClass().getName();
        playlist = resources.build();

        // update the recycler's adapter
        refreshPlaylistAdapter();
      }
    } else {

      // Without saved state, the expandable flags are recomputed here; with saved state, they were
      // restored above.
      if (savedInstanceState == null) {
        needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio533139_track_types, R.array.Audio533139_track_files);
      }

      // if the playlist is currently expanding
      if (Audio533139_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // enable volume to control content
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // select the ad layout to use
    findViewById(R.id.contentAdLayout);
    AdManager.update();

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 means no swatch color yet. Theme colors apply until onToolbarSwatchReady.
    applyThemeColors(-1);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // determine the player to use
    playerType = PodcastPreferences.getPlayerType(this);

    // bind to the audio service
    if (!serviceBound && !serviceBinding) {
      // serviceBinding stops a second bind while the first is still pending. onStop clears both
      // flags when it unbinds.
      serviceBinding = true;
      Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // register for audio service state changed events
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norterio.anittaatencion.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.norterio.anittaatencion.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive. Each receiver is removed and nulled in onStop.
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // register for set ringtone events
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    // register for playlist manager events
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.norterio.anittaatencion.Audio533139.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // update the playback ui state
    updatePlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reload();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // create the menu
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // if share is enabled, show the share item as an action
    if (shareMenuEnabled) {

      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    // otherwise: share is disabled, so remove it from the menu
    else {
      menu.removeItem(R.id.share);
    }

    // if an update is required
    if (needsRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      // Replays a showRefreshItem call made before the menu existed.
      if (refreshPending) {
        showRefreshItem();
      }
    }
    // otherwise: no update is required
    else {
      // With no refresh needed, the item is removed and the reference dropped, so show and hide
      // skip the menu item.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handle Options Menu selections
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean processed = false;

    switch (item.getItemId()) {

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;

      // refresh item selected: user wants to get new playlist
      case R.id.refresh:

        // save the playlist state
        savePlaylistState();

        // the refresh item can only appear if the playlist is expandable
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;

      // the share option was selected
      case R.id.share:
        String shareText = "";
        // The service's track takes priority; otherwise the playlist's current item is described.
        // With neither, the text names the app.
        if (audioService != null && audioService.isPrepared()) {

          // send the currently playing track title
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            // The URL follows the title after one space, or stands alone when there is no usable
            // title.
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {

          // describe the current track of the playlist (which may not have been queued yet)
          shareText = describeTrack(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        processed = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // the stop item was selected
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        processed = true;
        break;

      default:
        break;
    }

    // if the item was not processed
    if (!processed) {

      // process via super class
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      // Saved only while a request is pending. onCreate uses its presence to pass a max age of 0
      // with the playlist load.
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the dialog is showing; otherwise onCreate reads the
    // default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // set the correct state for the 'shuffle mode' choice
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // Checked states come from the saved modes, so they match the indicators.
        int menuItemId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    // set the correct state for the 'repeat mode' choice
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

  @Override
  public void onClick(View v) {

    if (v == null) {
      return;
    }
    switch (v.getId()) {

      case R.id.play:
        // Play always hands the activity playlist to the service before sending PLAY.
        if (audioService != null) {

          // assign the playlist to the service
          audioService.setPlaylist(playlist);

          // make sure service will not start a different track than the 'current' track
          audioService.activePlayerType = 0;

          // start a PLAY command for the current track
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist, the service is asked for index 0.
          intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.prev:
        // if playing this playlist
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio533139.this, audioService.getClass());
          startService(prevIntent);
        } else {
          // go to the previous track
          if (playlist != null) {
            // On another playlist, prev only moves this playlist's cursor and redraws the list;
            // nothing starts playing.
            playlist.moveToPrevious();

            // update the adapter
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        // if playing this playlist
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio533139.this, audioService.getClass());
          startService(nextIntent);
        } else {
          // go to the next track
          if (playlist != null) {
            // Likewise, next only moves this playlist's cursor when the service plays something
            // else.
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

            // update the adapter
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // The toggle reads the saved mode, not the playlist field.
      case R.id.indicator_shuffle: {
        // toggle the shuffle mode
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }

      case R.id.indicator_repeat: {
        // Tapping cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        switch (mode) {
          case OFF: {

            // change the repeat mode
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }

          case ONE_TRACK: {

            // change the repeat mode
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }

          case ALL_TRACKS: {

            // change the repeat mode
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }

          default:
            break;
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {

    // if the item clicked is not valid
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }

    // show the context menu with custom options
    AudioItem item = playlist.getItem(position);
    // Each entry carries the list position as its item id and the action as its group id, and
    // onContextItemSelected reads both back.
    if (item != null) {

      // use the item's title as the header
      menu.setHeaderTitle(item.title);

      // add the 'track info' item
      menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      // default to use resources for the header
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone choice is offered only on devices with phone hardware, matching the check in
    // setAsRingtone.
    if (ringtoneEnabled && isPhone()) {
      menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int callPosition = item.getItemId();
    // -1 means the item carries no position, so the superclass handles it.
    if (callPosition == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {

      case MENU_GROUP_TRACK_INFO: {

        if (playlist != null) {

          AudioItem audioItem = playlist.getItem(callPosition);
          if (audioItem != null) {
            // The request itself starts in onPrepareDialog, which reads pendingTrack.
            audioItem.type.isLiveStream();

            // remember the item; the info request starts when the progress dialog is prepared
            pendingTrack = audioItem;

            // show a progress bar with the label 'Getting info...'
            showDialog(DIALOG_ID_GETTING_INFO);
          }
        }
        return true;
      }

      case MENU_GROUP_RINGTONE: {

        if (ringtoneEnabled) {
          // Write-settings access is handled first. The storage permission step follows, either
          // directly or after the settings screen returns.
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(SET_AS_RINGTONE, callPosition);
          } else {
            requestWriteSettingsAndSet(SET_AS_RINGTONE, callPosition);
          }
        }
        return true;
      }

      case MENU_GROUP_NOTIFICATION: {

        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(SET_AS_NOTIFICATION_SOUND, callPosition);
          } else {
            requestWriteSettingsAndSet(SET_AS_NOTIFICATION_SOUND, callPosition);
          }
        }
        return true;
      }

      case MENU_GROUP_ALARM: {

        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(SET_AS_ALARM_SOUND, callPosition);
          } else {
            requestWriteSettingsAndSet(SET_AS_ALARM_SOUND, callPosition);
          }
        }
        return true;
      }

      case MENU_GROUP_SHARE: {

        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {

            // send the selected track description
            AudioItem audioItem = playlist.getItem(callPosition);
            if (audioItem != null) {
              String shareText = describeTrack(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceUtils.getLabel(this, appLabelRes));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              // the activity could not get the selected item
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {

            // the activity has no playlist (which should not happen)
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      }

      case MENU_GROUP_AUTO_PLAY_CACHED_ITEM: {

        if (playlist != null) {

          // get the item for the selected position
          AudioItem audioItem = playlist.getItem(callPosition);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

            // Each PendingIntent gets a fresh request code. With flags 0, a match on action,
            // component and request code would return an existing PendingIntent that still carries
            // its old extras.
            int requestCode = RequestCodes.next();
            final Playlist currentPlaylist = playlist;
            final String title = audioItem.title;

            // intent for the audio service to play the item once downloaded
            final Intent playIntent = new Intent("com.norterio.anittaatencion.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", callPosition);
            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", currentPlaylist.playlistId);
            }
            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX", Audio533139_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
            }

            // let the service load the playlist if needed
            Intent loadPlaylistIntent = Audio533139_PlaylistManager.createLoadIntent(this, "Audio533139_playlist.json");
            // The load intent takes its own fresh request code, so it cannot be merged with the
            // play intent created below.
            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

            // get the pending intent to handle the playlist-based play request
            final PendingIntent noticeIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (noticeIntent != null) {

              // if we have an active service
              if (audioCacheService != null) {

                // enqueue the download with the 'user wants to play the file immediately'
                audioCacheService.enqueueDownload(audioItem.uri, false, true, noticeIntent);
              }

              // otherwise: initiate a new download
              else {
                // Without a bound cache service, the download is requested by intent and carries
                // the same play intent.
                Intent downloadRequest = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadRequest.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItem.uri);
                downloadRequest.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", true);
                downloadRequest.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY_INTENT", noticeIntent);
                startService(downloadRequest);
              }

              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }

            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      }

      case MENU_GROUP_DOWNLOAD: {

        if (playlist != null) {

          // get the item
          AudioItem audioItem = playlist.getItem(callPosition);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

            // download the file
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
              return true;
            }
            // Without a bound cache service, the download is requested by intent, without
            // autoplay.
            Intent downloadRequest = new Intent("com.norterio.anittaatencion.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadRequest.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItem.uri);
            downloadRequest.putExtra("com.norterio.anittaatencion.extra.AUTOPLAY", false);
            startService(downloadRequest);
            return true;
          }
        }
        return true;
      }

      case MENU_GROUP_CANCEL_DOWNLOAD: {

        // Cancelling needs the bound cache service; without it, nothing happens.
        if (playlist != null && audioCacheService != null) {

          // get the item
          AudioItem audioItem = playlist.getItem(callPosition);
          if (audioItem != null) {

            // cancel download
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      }

      case MENU_GROUP_PLAY_ITEM_NOW:
      case MENU_GROUP_RESUME_ITEM: {

        // play the selected item
        playTrack(callPosition);

        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }

      // Pause and stop act only when the selected row is the current item of the playlist the
      // service is playing.
      case MENU_GROUP_PAUSE_ITEM: {

        // if the service is valid and this is the current item
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(callPosition))) {

          // make sure the service does not 'act' on the current track
          audioService.activePlayerType = 0;
          audioService.setCastingEnabled(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;
      }

      case MENU_GROUP_STOP_ITEM: {

        // if the service is valid and this is the current item
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(callPosition))) {

          // make sure the service does not 'act' on the current track
          audioService.activePlayerType = 0;
          audioService.setCastingEnabled(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      }

      case MENU_GROUP_REWIND_PLAY_ITEM: {

        if ((audioService != null) && (playlist != null)) {

          boolean updateRecycler = false;
          // if the selected item is the service's current item
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(callPosition)) {

            // make sure the service does not 'act' on the current track when rewinding
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);

            // make sure the audio service starts at the beginning
            audioService.seekTo(0);

            // reset the stored progress of the item
            if (audioCacheService != null) {
              // Stored progress for this URL is set to 0 in both branches.
              audioCacheService.setProgress(playlist.getUri(callPosition), 0);
            }

            updateRecycler = true;
          }

          // otherwise: reset the stored progress of the selected item
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(callPosition), 0);
            updateRecycler = true;
          }

          // update the recycler
          if (updateRecycler) {

            // tell the recycler's adapter to redraw itself
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      }

      case MENU_GROUP_DELETE_DOWNLOAD: {

        if (playlist != null) {

          // get the item
          AudioItem audioItem = playlist.getItem(callPosition);
          if (audioItem != null) {

            // delete the file
            if (audioCacheService != null) {
              audioCacheService.deleteFile(audioItem.uri);
              return true;
            }
            // Without a bound cache service, the delete is requested by intent.
            Intent deleteRequest = new Intent("com.norterio.anittaatencion.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteRequest.putExtra("com.norterio.anittaatencion.extra.FROM_URI", audioItem.uri);
            startService(deleteRequest);
            return true;
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    // The list position and play state are saved on every pause.
    super.onPause();

    // save the playlist state
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // Called only for a configuration change, between onStop and onDestroy. onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // save the playlist file
    if (playlistExpandable && !Audio533139_PlaylistManager.isSaving(this)) {
      // Only expandable playlists are written here, and only when no save is already running.
      savePlaylistFile();
    }

    if (cacheTask != null) {
      // The cache task reads activity fields from a background thread, so it is cancelled before
      // the service bindings go away.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbind from the audio service
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      // serviceBinding is reset too, so onStart binds again.
      serviceBinding = false;
    }

    // unregister for state changes
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // unregister for set ringtone events
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // unregister for playlist manager events
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropped views are looked up again on next use. A null titleView also lets updatePlaybackUi
    // refresh the title from the service after restart.
    titleView = null;

    // clear seek bar references
    seekBar = null;

    hideRefreshItem();
  }

  @Override
  protected void onDestroy() {

    // cancel the track info task
    if (infoTask != null) {
      // infoTask is cancelled only here, so a track info request can finish while the activity is
      // stopped.
      infoTask.cancel(true);
      infoTask = null;
    }

    // clear references
    pendingTrack = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {

    // determine region colors
    if (darkMutedColor != -1) {

      // -1 means no dark muted color, and the controls keep their background.
      this.toolbarColor = darkMutedColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {

        controls.setBackgroundColor(toolbarColor);
      }
    }
    // -1 means no vibrant color, in which case applyThemeColors uses the toolbar theme.
    applyThemeColors(lightVibrantColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    switch (requestCode) {

      // grant write permission to set ringtone
      case SET_AS_RINGTONE: {
        // An empty grantResults means the request was interrupted, which counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      // grant write permission to set notification sound
      case SET_AS_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      // grant write permission to set alarm sound
      case SET_AS_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Cleared for every request code, whether granted or not.
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // if the system settings modify request is completed
    if (requestCode == GRANT_PERMISSION_TO_SET_RING_TONE_REQUEST_CODE) {

      // If the setting is successful
      if (canWriteSettings()) {

        // request the external storage permission if needed
        if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
          // The result code is not consulted; canWriteSettings is checked again. The storage step
          // resumes with the saved action and list position.
          requestStoragePermissionAndSet(pendingRequestCode, pendingPosition);
        }
      } else {

        // Clean the state
        pendingRequestCode = -1;
        // Settings are still not writable, so the pending action is dropped.
        pendingPosition = -1;
      }
    }
    // The superclass receives every result, including this request code.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    switch (id) {

      case DIALOG_ID_TRACK_INFO: {
        // Inflated each time the dialog is created and kept in trackInfoView, so onPrepareDialog
        // and onSaveInstanceState can reach it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Either way of closing clears showingTrackInfo, so saved state no longer reports
              // the dialog as showing.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
      }

      // progress dialog
      case DIALOG_ID_GETTING_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {

            // cancel the request for the track info
            if (infoTask != null) {

              // Only a running task is cancelled and its dialog removed; with no task, the cancel
              // just dismisses the dialog.
              infoTask.cancel(true);
              infoTask = null;
              pendingTrack = null;

              // dismiss this dialog
              removeDialog(DIALOG_ID_GETTING_INFO);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {

      // a dialog that displays the track title, album, artist, year, shoutcast info and description
      case DIALOG_ID_TRACK_INFO:

        // Runs on every showDialog, so fields set since the last display are applied each time.
        // Empty sections are hidden together with their heading and line.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;

          // show track info title
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View view, lineView;

          // show track info artist
          view = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // show track info album
          view = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // show track info year
          view = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // show track info shoutcast details
          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // show track info description
          view = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // restore the saved scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after layout, when the text has its measured
                // height.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      // a dialog that displays a progress bar with the label 'Getting info...'
      case DIALOG_ID_GETTING_INFO: {

        // pendingTrack, set by the context menu or restored from saved state, decides which
        // request starts.
        final AudioItem audioItem = pendingTrack;
        if (audioItem != null) {

          // live stream: request the shoutcast metadata
          if (audioItem.type.isLiveStream()) {
            // A live URL equal to lastBadHtml skips the network request and shows the item without
            // stream metadata.
            if (isNewHtml(audioItem.uri)) {
              pendingTrack = audioItem;
              MetadataTask task = new MetadataTask(new Audio533139_StreamInfoListener(this, audioItem));
              infoTask = task;
              task.execute(new String[]{audioItem.uri});
              return;
            }
            showTrackInfo(audioItem, TrackMetadata.empty());
            return;
          }

          pendingTrack = audioItem;
          OnMetadataAvailableListener listener = new OnMetadataAvailableListener() {
            @Override
            public void onMetadataAvailable(final TrackMetadata metadata) {
              infoTask = null;
              pendingTrack = null;
              if (mainHandler != null) {
                // Posting keeps the dialog changes on the main thread, whichever thread calls
                // onMetadataAvailable.
                mainHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_ID_GETTING_INFO);
                    // An empty or null title from the file falls back to the playlist item's
                    // title.
                    trackInfoTitle = (metadata.getSongTitle().length() > 0) ? metadata.getSongTitle() : audioItem.title;
                    trackInfoAlbum = metadata.album;
                    trackInfoArtist = metadata.artist;
                    trackInfoYear = metadata.year;
                    // Non-stream items have no stream section, so it stays hidden.
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                  }
                });
              }
            }
          };

          // asset item: read the metadata from the asset file
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try {
              String path = audioItem.uri;
              String folder = playlist != null ? playlist.assetFolder : null;
              // For example, folder "music" and url "a.mp3" give "music/a.mp3". A null or empty
              // folder leaves the path unchanged.
              String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + path : path;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              // On failure, the dialog is removed through mainHandler and nothing is shown.
              infoTask = null;

              // clear references
              pendingTrack = null;

              // remove the progress bar
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_ID_GETTING_INFO);
                  }
                });
              }
              return;
            }
          }

          // otherwise: read the metadata from the stream
          StreamMetadataTask task = new StreamMetadataTask(listener);
          infoTask = task;
          task.execute(new String[]{audioItem.uri});
          return;
        }

        // nothing to request: remove the progress bar and say so
        if (mainHandler != null) {
          // Removal is posted because this code runs while the dialog is being shown; the handler
          // runs it after showDialog returns.
          mainHandler.post(new Audio533139_UnableToGetTrackInfoRunnable(this));
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Reconciles cache states with the playlist and the service. activity must be set before
   * execute, because its fields are read from the background thread.
   */
  final class PlaylistCacheTask extends AsyncTask {
    Audio533139 activity;

    @Override
    protected final Object doInBackground(Object[] params) {

      boolean updateRecycler = false;

      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {

        boolean autoCache = CacheSettings.isCachingEnabled();
        boolean queueDownloads = CacheSettings.isDownloadEnabled();

        // if the audio service is valid
        if (this.activity.audioService != null) {

          // if the service's playlist matches the playlist
          boolean isPlayingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

          // determine the current audio item
          AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = this.activity.playlist.size();
          // isCancelled is checked on every item, so onStop's cancel ends the loop early.
          for (int i = 0; i < size && !isCancelled(); i++) {

            // get the item
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            // get the item's url
            String url = item.uri;

            // determine if this is the current audio item
            boolean currentAudioItem = item.isSameAs(currentItem);

            // if the audio item has been downloaded to local storage
            if (this.activity.audioCacheService.isDownloaded(url)) {

              //  get the audio item's state
              CacheItem cacheItem = this.activity.audioCacheService.getItem(url);

              // A saved item stays downloaded only while caching is on and its file exists. With
              // caching off, every saved item is marked not downloaded.
              if (cacheItem.cached) {

                // if the saved file is no longer available
                if (!(autoCache && this.activity.isCacheFileAvailable(cacheItem.filePath))) {

                  // update downloaded state to false
                  this.activity.audioCacheService.setDownloaded(url, false);

                  // flag the need to update the recycler since the item state has changed
                  updateRecycler = true;
                }
              }

              // otherwise: if the item state is downloaded
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                // An unsaved DOWNLOADED entry is marked downloaded if its file exists; otherwise
                // it is reset to NONE.
                if (autoCache && this.activity.isCacheFileAvailable(cacheItem.filePath)) {

                  // correct the state to downloaded
                  this.activity.audioCacheService.setDownloaded(url, true);
                } else {

                  // reset the state
                  this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                }

                // flag the need to update the recycler since the item state has changed
                updateRecycler = true;
              }

              // get the audio item's state
              CacheItem.CacheState state = cacheItem.state;

              // if queued files should be downloaded
              if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {

                // if the file has a usable url
                if (item.isCacheable() && !item.type.isLiveStream()) {

                  // enqueue the file for downloading
                  this.activity.audioCacheService.downloadFile(item.uri);
                }
              }

              // if the state is PLAYING or STREAMING and it is not the current item
              else if ((state == CacheItem.CacheState.PLAYING) ||
                (state == CacheItem.CacheState.STREAMING)) {
                // A PLAYING or STREAMING entry that is not the service's current item on this
                // playlist becomes STOPPED.
                if ((!isPlayingThisPlaylist) || (!currentAudioItem)) {

                  // update the item's status
                  this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);

                  // flag the need to update the recycler since the item state has changed
                  updateRecycler = true;
                }
              }
            }

            // if the item is the current item
            if (isPlayingThisPlaylist && currentAudioItem) {

              // update the audio item's state
              CacheItem.CacheState state;
              if (this.activity.audioService.isPlaying()) {
                if (this.activity.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                } else {
                  state = CacheItem.CacheState.PLAYING;
                }
              } else {
                // When neither playing nor paused, the current item keeps its stored state.
                if (!this.activity.audioService.isPaused()) {
                  continue;
                }
                state = CacheItem.CacheState.PAUSED;
              }

              // update the item's status
              this.activity.audioCacheService.setItemState(url, state);

              // flag the need to update the recycler since the item state has changed
              updateRecycler = true;
            }
          }
        }

        // otherwise: audio service is not valid
        else {

          // Without the audio service, only the file checks run and play states stay as stored.
          int size = this.activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {

            // get the item
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            // get the item's url
            String url = item.uri;

            // if the audio item has been downloaded to local storage
            if (this.activity.audioCacheService.isDownloaded(url)) {

              //  get the audio item's state
              CacheItem cacheItem = this.activity.audioCacheService.getItem(url);

              if (cacheItem.cached) {

                // nothing to do if the saved file is available
                if (autoCache && this.activity.isCacheFileAvailable(cacheItem.filePath)) {
                  continue;
                }

                // update downloaded state to false
                this.activity.audioCacheService.setDownloaded(url, false);
              } else {

                // only downloaded items need checking
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }

                if (autoCache && this.activity.isCacheFileAvailable(cacheItem.filePath)) {

                  // correct the state to downloaded
                  this.activity.audioCacheService.setDownloaded(url, true);
                } else {

                  // reset the state
                  this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
              }

              // flag the need to update the recycler since the item state has changed
              updateRecycler = true;
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }

      // return 'true' to force a recycler update
      return new Boolean(updateRecycler);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {

      // (note: this is not called if user cancels)
      Boolean updateRecycler = (Boolean) result;
      // Cancelled runs never redraw, and the list is redrawn only when some state changed.
      if (!isCancelled() && updateRecycler && this.activity.recycler != null) {

        RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
