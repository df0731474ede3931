/*
 * Tests each of fifteen screens' playlist manager, an IntentService found by name, by calling its
 * onHandleIntent reflectively on the test thread and then idling the main looper so its local
 * broadcasts arrive. The receiver keeps every intent, and handle turns them into "NAME STATUS"
 * strings. The manager keeps its current playlist in a static slot, which current reads and writes
 * reflectively. expandAndSave seeds that slot as a screen does before sending EXPAND with its
 * arrays. LocalWeb answers the podcast url with a two-episode RSS document for screens whose
 * arrays list a feed.
 */
package com.norterio.anittaatencion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** LOAD, EXPAND (+SAVE) and CANCEL of each screen's playlist manager, sent as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names common to every manager; actions and broadcasts use the per-screen prefix
     * instead.
     */
    static final String X = "com.norterio.anittaatencion.PlaylistManager.extra.";
    /**
     * Two items with enclosures, so one feed entry expands into two tracks.
     */
    static final String FEED = "<rss><channel><title>Pod</title>"
            + "<item><title>Ep 1</title><description>One</description><enclosure url=\"http://media.example.com/ep1.mp3\"/></item>"
            + "<item><title>Ep 2</title><description>Two</description><enclosure url=\"http://media.example.com/ep2.mp3\"/></item>"
            + "</channel></rss>";

    /**
     * Each run gets one screen name, and the name appears in the test's display name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String n : "093 094 096 099 105 109 113 118 123 126 127 130 133 137 139".split(" ")) {
            screens.add(new Object[] {"Audio533" + n});
        }
        return screens;
    }

    private final String screen;
    private final String prefix;
    private final String file;
    /**
     * The receiver appends every matching broadcast here, and handle clears it before each intent.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private LocalWeb web;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For "Audio533094" this is "com.norterio.anittaatencion.Audio533094.PlaylistManager.".
        this.prefix = "com.norterio.anittaatencion." + screen + ".PlaylistManager.";
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new server per test; tearDown closes it so that the proxy settings and port do not
        // outlive the test.
        web = new LocalWeb().serve("http://feeds.example.com/podcast.xml", FEED.getBytes(StandardCharsets.UTF_8));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent's categories must all appear in the filter, so DEFAULT is needed for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        web.close();
    }

    private Class<?> manager() throws ClassNotFoundException {
        // Each screen's manager class is its name followed by "_PlaylistManager".
        return Class.forName("com.norterio.anittaatencion." + screen + "_PlaylistManager");
    }

    private IntentService service() throws Exception {
        // create runs onCreate only; no worker thread handles intents, because handle calls
        // onHandleIntent directly.
        return (IntentService) Robolectric.buildIntentService(manager().asSubclass(IntentService.class)).create().get();
    }

    /**
     * The slot's accessors are static, hence the null target. A null argument reads the slot; any
     * other argument writes it and returns the setter's result.
     */
    private Object current(Object playlist) throws Exception {
        Method m = playlist == null ? manager().getDeclaredMethod("getCurrentPlaylist")
                : manager().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        m.setAccessible(true);
        return playlist == null ? m.invoke(null) : m.invoke(null, playlist);
    }

    /** Runs one intent through the service as its worker thread does; returns the broadcasts as "NAME STATUS". */
    private List<String> handle(IntentService service, Intent intent) throws Exception {
        received.clear();
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        // Runs synchronously on the test thread, and a failure inside surfaces wrapped in
        // InvocationTargetException.
        m.invoke(service, intent);
        // Local broadcasts are delivered through the main looper, so idling here makes them reach
        // the receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(X + "STATUS");
            // Skips the prefix and "broadcast." (10 characters), giving strings such as
            // "PLAYLIST_NOT_LOADED NOT_FOUND", or just the name when there is no status.
            names.add(i.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
        }
        return names;
    }

    private Intent action(String name) {
        // Every action carries this screen's own file name, such as "Audio533094_playlist.json".
        return new Intent(prefix + "action." + name).putExtra(X + "FILENAME", file);
    }

    private int array(String kind) {
        // getIdentifier returns 0 when the screen has no such array.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    /** As a screen does: its starting playlist in the manager's slot, then EXPAND with its arrays and a save. */
    private Playlist expandAndSave() throws Exception {
        Playlist.PlaylistExpander start = new Playlist.PlaylistExpander(context);
        // substring(5) removes "Audio", so the path for "Audio533094" ends in "533094".
        start.path = screen + "/playlist_974013_245788_" + screen.substring(5);
        start.playlistId = "com.norterio.anittaatencion." + screen;
        current(start.build());
        // The save was asked for in the same intent, so EXPANDED and SAVED arrive together and in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service(), expand()));
        // After EXPAND the slot holds the expanded playlist, which is a different object from the
        // seed.
        return (Playlist) current(null);
    }

    private Intent expand() {
        return action("EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", array("files")).putExtra(X + "TITLES_RES_ID", array("titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array("types"));
    }

    @Test
    public void expandsSavesAndLoadsFresh() throws Exception {
        Playlist expanded = expandAndSave();
        // A feed's two episodes stand in its place
        List<String> types = Arrays.asList(context.getResources().getStringArray(array("types")));
        // The one feed entry becomes its two episodes, so a screen with four entries and a feed
        // gets five tracks. This check allows for at most one feed.
        assertEquals(types.size() + (types.contains("feed") ? 1 : 0), expanded.size());
        // For Audio533093 the fourth track is the feed's second episode; every other screen has
        // "Example Song" in that place.
        assertEquals(screen.equals("Audio533093") ? "Ep 2" : "Example Song", expanded.getItem(3).title);

        // 86,400,000 ms is 24 hours, far more than the age of the file just saved.
        Intent load = action("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(service(), load));
        Playlist loaded = (Playlist) current(null);
        // The loaded playlist is read back from the file, so it is a new object that isSameAs
        // still matches, with the same id.
        assertTrue(loaded != expanded && loaded.isSameAs(expanded));
        assertEquals(expanded.size(), loaded.size());
        assertEquals(expanded.getUri(3), loaded.getUri(3));
        assertEquals("com.norterio.anittaatencion." + screen, loaded.playlistId);
    }

    /** Missing, stale (25 h old), future-dated and any-age (max age 0) files, and an empty name. */
    @Test
    public void loadRejectsMissingStaleAndUnnamedFiles() throws Exception {
        Intent load = action("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        // Nothing has been saved yet, so the file is missing.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(service(), load));
        expandAndSave();
        File saved = context.getFileStreamPath(file);
        // The saved JSON holds a savedAt stamp in milliseconds, which the loader compares with the
        // maximum age.
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        // 90,000,000 ms is 25 hours ago, past the 24 hour limit, and 3,600,000 ms is one hour in
        // the future. Both are rejected as STALE.
        for (long savedAt : new long[] {now - 90_000_000L, now + 3_600_000L}) {
            Files.write(saved.toPath(), text.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + savedAt).getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(service(), load));
            // A maximum age of 0 accepts a file of any age, so the same rewritten file loads.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(service(), action("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L)));
        }
        // An empty file name ends in an error broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(service(), action("LOAD").putExtra(X + "FILENAME", "")));
    }

    /** After CANCEL a queued LOAD of a fresh file and an EXPAND both end cancelled. */
    @Test
    public void cancelWinsOverResults() throws Exception {
        expandAndSave();
        IntentService service = service();
        // CANCEL arrives through onStartCommand, the path a screen's startService takes, and this
        // same instance then handles the LOAD and the EXPAND.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Only the first broadcast is checked: the fresh file would otherwise load.
        assertEquals("ERROR CANCELLED_LOADING", handle(service, action("LOAD")).get(0));
        assertEquals("ERROR CANCELLED_EXPANDING", handle(service, expand()).get(0));
    }
}
