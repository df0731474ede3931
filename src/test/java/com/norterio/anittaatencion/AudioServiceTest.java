/*
 * Runs the playback service on the JVM under Robolectric, installing HostAudio before each test.
 * setUp registers one local receiver that turns each service broadcast into a short event string
 * and binds to get the service instance. send delivers one intent, advances the main looper clock
 * so preparation, track ends and ticks happen, and returns the events minus position ticks. Tests
 * compare those event lists; they idle for HostAudio.TRACK_MILLIS to reach a track's end.
 */
package com.norterio.anittaatencion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playback service driven as the screens drive it: a bound service, setPlaylist, then intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String P = "com.norterio.anittaatencion.";
    private final List<String> events = new ArrayList<>();
    private Context context;
    private AudioService service;

    @Before
    public void setUp() {
        HostAudio.install();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // NOW_PLAYING_TEXT_CHANGED is received but never recorded, because no branch below handles
        // it.
        for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // The service adds CATEGORY_DEFAULT to every broadcast; without this category in the
        // filter none of them would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Strips the prefix plus "broadcast.", which is 10 characters, so P +
                // "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String a = i.getAction().substring(P.length() + 10);
                if (a.equals("STATE_CHANGED")) {
                    // Events read as a state name, "#index", "@millis" or "ERROR message".
                    events.add(i.getStringExtra(P + "extra.STATE"));
                } else if (a.equals("TRACK_CHANGED")) {
                    events.add("#" + i.getIntExtra(P + "extra.TRACK_INDEX", -1));
                } else if (a.equals("POSITION_CHANGED")) {
                    events.add("@" + i.getIntExtra(P + "extra.SEEK_POSITION", -1));
                } else if (a.equals("ERROR")) {
                    events.add("ERROR " + i.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // The service is created but not started; onBind returns the ServiceBinder whose
        // serviceRef gives the instance.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
    }

    /** Screen 533094's list: two assets, a stream, a remote file. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The asset folder that the playlist's asset tracks are opened from.
        expander.path = "Audio533094/playlist_974013_245788_533094";
        return expander.loadFromResources(context, R.array.Audio533094_track_files, R.array.Audio533094_track_titles,
                R.array.Audio533094_track_descriptions, R.array.Audio533094_track_types).build();
    }

    /** Sends an action (or none), lets the player run for millis, returns the broadcasts but position ticks. */
    private List<String> send(Intent intent, long millis) {
        // Cleared before the intent, so only the broadcasts it causes are returned.
        events.clear();
        if (intent != null) {
            // Called directly, as the system would on a started-service intent.
            service.onStartCommand(intent, 0, 1);
        }
        // Advances the main looper clock, running the prepare callbacks, track ends, ticks and
        // local broadcast deliveries due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Position ticks depend on timing, so they are dropped.
        events.removeIf(e -> e.startsWith("@"));
        return new ArrayList<>(events);
    }

    private Intent play(int index) {
        return new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index);
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        service.setPlaylist(playlist());
        assertEquals(Arrays.asList("#1", "Preparing", "Playing"), send(play(1), 10));
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The 2000 ms wait shows that a pause produces only Paused and does not move on.
        assertEquals(Arrays.asList("Paused"), send(new Intent(service.getPauseAction()), 2000));
        // Same index while paused resumes: no "#1" or Preparing.
        assertEquals(Arrays.asList("Playing"), send(play(1), 10));
        events.clear();
        service.seekTo(3000);
        // LocalBroadcastManager delivers on the main looper, so "@3000" is recorded only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("@3000"), events);
        assertEquals(3000, service.getCurrentPosition());
        // From track 1, NEXT reaches track 2, the stream.
        assertEquals(Arrays.asList("#2", "Preparing", "Playing"), send(new Intent(service.getNextAction()), 10));
        assertTrue(service.isStreaming());
        assertEquals(Arrays.asList("#1", "Preparing", "Playing"), send(new Intent(service.getPreviousAction()), 10));
        assertEquals(Arrays.asList("Stopped"), send(new Intent(service.getStopAction()), 10));
        // After stop the player is unprepared, so duration reads -1.
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** At a track's end: ONE_TRACK replays it, ALL_TRACKS wraps to the first, OFF stops after the last. */
    @Test
    public void followsRepeatModeAtTrackEnd() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Track 3 is the last of the four.
        send(play(3), 10);
        assertEquals(Arrays.asList("#3", "Preparing", "Playing"), send(null, HostAudio.TRACK_MILLIS));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to the first.
        assertEquals(Arrays.asList("#0", "Preparing", "Playing"), send(null, HostAudio.TRACK_MILLIS));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(play(3), 10);
        assertEquals(Arrays.asList("Stopped"), send(null, HostAudio.TRACK_MILLIS));
    }

    /** With SHUFFLE every track plays once in the shuffled order, then playback stops. */
    @Test
    public void shufflePlaysEachTrackOnce() {
        Playlist playlist = playlist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order exists before the service gets the playlist; play(-1) is invalid, so
        // playback starts at the first track of that order.
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(play(-1), 10);
        HashSet<Integer> played = new HashSet<>(Arrays.asList(playlist.getCurrentIndex()));
        for (int i = 0; i < 3; i++) {
            send(null, HostAudio.TRACK_MILLIS);
            played.add(playlist.getCurrentIndex());
        }
        // Four distinct indices mean every track played once.
        assertEquals(4, played.size());
        assertTrue(send(null, HostAudio.TRACK_MILLIS).contains("Stopped"));
    }

    /** A missing asset gives ERROR with a message and a stop. */
    @Test
    public void reportsUnplayableTrack() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "nowhere";
        // The folder "nowhere" holds no x.wav, so opening the asset fails.
        service.setPlaylist(expander.expand(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""},
                new String[] {"asset"}).build());
        // fail stops before reporting, so Stopped precedes the error.
        assertEquals(Arrays.asList("#0", "Preparing", "Stopped", "ERROR Unable to play X"), send(play(0), 10));
    }

    /** The cache's autoplay PLAY names a playlist the service lacks: it loads it through the manager, then plays. */
    @Test
    public void autoplayLoadsTheNamedPlaylistFirst() throws Exception {
        Playlist saved = playlist();
        saved.playlistId = P + "Audio533094";
        // Saved as JSON for the manager to load.
        new Playlist.PlaylistLoader(saved).save(context, "Audio533094_playlist.json");
        Intent load = Audio533094_PlaylistManager.createLoadIntent(context, "Audio533094_playlist.json");
        // The service has no playlist, so this PLAY names one it lacks.
        send(play(2).putExtra(P + "extra.PLAYLIST_ID", saved.playlistId)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio533094_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 10);
        // Nothing plays until the load completes.
        assertTrue(service.isStopped());
        // The load pending intent started the manager service, and Robolectric records it here.
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        Audio533094_PlaylistManager manager = Robolectric.buildIntentService(Audio533094_PlaylistManager.class).create().get();
        // Running the manager's handler directly performs the load; the events that follow show
        // the waiting receiver then playing index 2.
        manager.onHandleIntent(fired);
        assertEquals(Arrays.asList("#2", "Preparing", "Playing"), send(null, 10));
        assertEquals(saved.playlistId, service.getPlaylist().playlistId);
        // The service plays the loaded copy, not the saved object.
        assertFalse(service.getPlaylist() == saved);

        // An index past the loaded list, as a track of the expanded list gives, starts its first track.
        service.setPlaylist(null);
        // Index 9 lies past the four loaded tracks, so it counts as invalid.
        send(play(9).putExtra(P + "extra.PLAYLIST_ID", saved.playlistId)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio533094_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 10);
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(Arrays.asList("#0", "Preparing", "Playing"), send(null, 10));
    }
}
