/*
 * Intents reach onStartCommand and go to play, pause, stop or a move within the playlist. play
 * releases any earlier MediaPlayer, builds a new one and prepares it asynchronously. Its listeners
 * act only while that player is still the current one. Every change of state goes through
 * setState, which copies the state into the playlist, broadcasts it, runs a once-a-second position
 * ticker while playing and moves the service into or out of the foreground. A PLAY naming another
 * playlist id waits on a one-shot receiver until a manager has published that playlist through
 * onPlaylistLoaded.
 */
package com.norterio.anittaatencion;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist handed over with setPlaylist on one MediaPlayer: asset tracks from the
 * playlist's asset folder, remote tracks by their url. Answers the PLAY (with TRACK_INDEX), PAUSE,
 * STOP, NEXT and PREVIOUS intents and broadcasts its state locally. A notification shows while it
 * plays.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from play until the player reports it is prepared; Stopped is both the start
     * state and the state after stop or fail.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * Every action, extra and broadcast name is built from this prefix, and listeners match on the
     * full strings.
     */
    private static final String P = "com.norterio.anittaatencion.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * While Playing, one POSITION_CHANGED broadcast goes out per period.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The playlist the last fresh load gave; the autoplay PLAY intent waits for it. */
    private static volatile Playlist loadedPlaylist;

    /** 0 = the local player, as the PLAYER_TYPE extra. */
    public int activePlayerType;

    /**
     * Set by setPlaylist or by a finished load; while it is null, NEXT, PREVIOUS and PLAY start
     * nothing.
     */
    private Playlist playlist;
    /**
     * Only the newest player is kept here; listeners compare against it so that callbacks from a
     * released player are ignored. It is null after release.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True from onPrepared until release; position, duration and seek queries are made only while
     * it is set.
     */
    private boolean prepared;
    private boolean castingEnabled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Runs the position ticker on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one playlist load is awaited; a newer PLAY for another playlist replaces the pending
     * receiver.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Reschedules itself each period; setState removes it before posting again, so only one chain
     * of ticks runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /** Called by the playlist managers on their worker threads after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // The volatile write makes the playlist visible to the receiver in awaitPlaylist, which
        // runs on the main thread.
        loadedPlaylist = playlist;
    }

    /** Called with the expanded playlist: a loaded copy of the same playlist is out of date. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Reads the field once so that the null check and the comparison see the same playlist.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service instance back through this binder; the test reads it through
        // serviceRef.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not listed below does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when moveToNext reports that it moved to a track.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The size check keeps PREVIOUS on an empty playlist from asking play for a track that
            // isn't there.
            if (playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with these intents after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the ticker so no position broadcasts follow destruction.
        handler.removeCallbacks(positionTicker);
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * TRACK_INDEX names a track of the current playlist; the paused current track resumes. An
     * intent naming another PLAYLIST_ID first has that playlist loaded through its
     * PLAYLIST_LOAD_INTENT.
     */
    private void onPlayIntent(Intent intent) {
        // -1 when the intent carries no TRACK_INDEX; this is then handled as an invalid index
        // below.
        final int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        final String wantedId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // Nothing plays for a different playlist now: without both a load intent and a manager
        // prefix the PLAY is dropped, and with them playback waits for the load.
        if (wantedId != null && (playlist == null || !wantedId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            String prefix = intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX");
            if (loadIntent != null && prefix != null) {
                awaitPlaylist(loadIntent, prefix, wantedId, index);
            }
            return;
        }
        // Same index while paused resumes from the paused position instead of restarting, for
        // example PLAY 1 after pausing track 1 yields only Playing.
        if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
            resume();
        } else if (state != PlaybackState.Playing || playlist == null || index != playlist.getCurrentIndex()) {
            // For an invalid index such as -1, the current index is cleared and moveToNext picks
            // the first track in play order, which in shuffle mode is the first of the shuffled
            // order. With no playlist, play(index) returns at once.
            if (playlist != null && !playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(-1);
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            } else {
                play(index);
            }
        }
    }

    /**
     * Fires the manager's LOAD and plays the track once that playlist has been loaded; an index outside
     * it starts the first in its play order, as onPlayIntent does.
     */
    private void awaitPlaylist(PendingIntent loadIntent, final String prefix, final String wantedId, final int index) {
        // Only the latest request is served; an earlier one still waiting is dropped.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: any of the three filtered actions ends the wait, so NOT_LOADED or
                // ERROR unregisters without playing.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                // The id check rejects a playlist loaded for another request, and a published
                // playlist cleared by onPlaylistExpanded never plays.
                Playlist loaded = loadedPlaylist;
                if ((prefix + "broadcast.PLAYLIST_LOADED").equals(intent.getAction())
                        && loaded != null && wantedId.equals(loaded.playlistId)) {
                    setPlaylist(loaded);
                    if (!loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(-1);
                        loaded.moveToNext(Playlist.AdvanceReason.MANUAL);
                        play(loaded.getCurrentIndex());
                    } else {
                        play(index);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        // Lets the manager's broadcasts match if they carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is fired, so a quick PLAYLIST_LOADED cannot arrive unheard.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // If the pending intent has been cancelled, the receiver is removed and nothing plays.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Starts track index of the playlist from the beginning. */
    private void play(int index) {
        // A missing item leaves everything untouched, including a track that is already playing.
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Released first so only one MediaPlayer exists and prepared is false until the new one is
        // ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Broadcast order is TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, then Preparing and later
        // Playing, the order the tests expect.
        send(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(P + "extra.TRACK_INDEX", index));
        send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // A player released by a quick skip can still call back; the identity check keeps
                // it from starting or changing state.
                if (p == player) {
                    prepared = true;
                    p.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == player) {
                    onTrackEnd();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == player) {
                    fail();
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Assets are opened as assetFolder plus "/" plus the item's uri; a missing file
                // throws and ends in fail. The descriptor is closed once the data source has been
                // set.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri)) {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mp.setDataSource(item.uri);
            }
            // Returns at once; onPrepared later starts playback and sets Playing.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** At a track's end the playlist's repeat and shuffle modes pick the next one, or playback stops. */
    private void onTrackEnd() {
        // TRACK_END lets the playlist apply its repeat mode: ONE_TRACK replays track 3, ALL_TRACKS
        // wraps from 3 to 0, and OFF stops after the last track.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void fail() {
        String title = currentItem == null ? "" : getNowPlayingText();
        // Stop comes first, so listeners see Stopped before ERROR, as in "Stopped" then "ERROR
        // Unable to play X".
        stop();
        send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
                getString(R.string.audio_service_error_playing, title)));
    }

    private void pause() {
        // Pause is only honoured while Playing; during Preparing it is ignored. The position is
        // saved in the playlist.
        if (state == PlaybackState.Playing) {
            player.pause();
            if (playlist != null) {
                playlist.position = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Only reached from the Paused state, so a prepared player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        // The player is released every time, but Stopped is broadcast only on a real change.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is cleared before release so that late callbacks from the old player fail
            // the identity check.
            MediaPlayer old = player;
            player = null;
            prepared = false;
            old.release();
        }
    }

    /** Broadcasts the new state, ticks the position while playing and shows the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", activePlayerType));
        // Removing before reposting keeps a single ticker chain whatever the previous state was.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
            // Called on every switch to Playing, which also refreshes the notification title for
            // the new track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // Removes the notification; Paused keeps the service in the foreground with its
            // notification.
            stopForeground(true);
        }
    }

    private android.app.Notification buildNotification() {
        // Creating a channel that already exists changes nothing, so repeating this on each call
        // is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.playlistId != null) {
            // The playlist id is used as the activity class to open, for example the test's P plus
            // "Audio533094".
            Intent open = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastPosition() {
        send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", getCurrentPosition()));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the next PLAY intent's TRACK_INDEX refers to. */
    public void setPlaylist(Playlist playlist) {
        // Doesn't touch the track that is playing; only later intents use the new playlist.
        this.playlist = playlist;
    }

    /** This service has no cast player; the choice is only kept. */
    public void setCastingEnabled(boolean enabled) {
        castingEnabled = enabled;
    }

    /** In ms, -1 when unknown. */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults apply when no playlist is set.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when no playlist is set.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, its uri when untitled, empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // The new position is broadcast at once rather than at the next tick; the test expects
            // exactly "@3000".
            player.seekTo(millis);
            if (playlist != null) {
                playlist.position = millis;
            }
            send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
        }
    }

    /**
     * The getters let clients build intents without the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
