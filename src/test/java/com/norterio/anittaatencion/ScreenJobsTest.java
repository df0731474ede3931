/*
 * Runs every audio screen end to end under Robolectric. open reaches a screen through the
 * launcher's list. pumpUntil stands in for the system: it idles the main looper, starts each
 * requested service through one controller kept per class, and records SetRingtoneService intents
 * instead of running them. setUp creates the real AudioService once per test and registers its
 * binder for every bind, so the screen drives it and the tests read its state. LocalWeb answers
 * each track url with a feed of numbered episodes, and expectedTitles predicts the list from the
 * screen's arrays and the episode count. Every controller is remembered so tearDown can destroy
 * screens and services.
 */
package com.norterio.anittaatencion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of every audio screen, each run from the launcher as a user runs it. The test plays the
 * system's part: it runs the main looper, starts the services asked for (one instance a class) and
 * binds the screen to the real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Package prefix of the service's broadcast and extra names.
     */
    private static final String P = "com.norterio.anittaatencion.";
    /**
     * The %s takes the concatenated episode items.
     */
    private static final String FEED = "<rss><channel><title>Feed</title>%s</channel></rss>";
    /**
     * %1$d is used three times, so 2 gives "Episode 2", "Part 2" and a url ending
     * "/episodes/2.mp3".
     */
    private static final String EPISODE = "<item><title>Episode %1$d</title><description>Part %1$d</description>"
            + "<enclosure url=\"http://media.example.com/episodes/%1$d.mp3\"/></item>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio533093.class},
                {Audio533126.class}, {Audio533130.class}, {Audio533137.class},
                {Audio533133.class},
                {Audio533139.class},
                {Audio533105.class},
                {Audio533109.class},
                {Audio533113.class},
                {Audio533094.class},
                {Audio533096.class},
                {Audio533099.class},
                {Audio533118.class},
                {Audio533123.class},
                {Audio533127.class},
        });
    }

    /** Screens whose time stands still while paused, by design. */
    private static final Set<Class<?>> STEADY_WHEN_PAUSED = new HashSet<>(Arrays.asList(Audio533139.class));

    /**
     * The screen class under test for this run.
     */
    private final Class<? extends AndromoActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services keyed by class name. AudioService is entered first, so a start aimed at it reaches
     * the bound instance rather than creating a second one.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * SetRingtoneService starts that pumpUntil recorded, in the order they were asked for.
     */
    private final List<Intent> ringtones = new ArrayList<>();
    /**
     * Every screen this test opened, including ones it already destroyed; tearDown skips those.
     */
    private final List<ActivityController<? extends AndromoActivity>> opened = new ArrayList<>();
    private LocalWeb web;
    private AudioService audio;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    /**
     * Increases with each start, as the system numbers successive starts.
     */
    private int startId;
    /**
     * Episodes per feed as last served; expectedTitles reads it to predict the list.
     */
    private int episodes;

    public ScreenJobsTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        HostAudio.install();
        web = new LocalWeb();
        // Eight episodes per feed to begin with.
        serveFeeds(8);
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), service);
        audio = service.get();
        // Any bindService for AudioService gets this binder, so the screen talks to the same
        // instance held in audio.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        // Receivers live in the static broadcast manager: no screen may hear the next test
        for (ActivityController<? extends AndromoActivity> screen : opened)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        // Services are destroyed too, so no service state carries into the next run.
        for (ServiceController<?> service : services.values())
            service.destroy();
        web.close();
    }

    @Test
    public void opensWithTitleTracksAndNoTrack() throws Exception {
        open();
        // id resolves the screen's own activity_title string.
        assertEquals(activity.getString(id("string", "activity_title")), activity.getSupportActionBar().getTitle());
        List<String> titles = expectedTitles();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.size(), list.getAdapter().getItemCount());
        // The row check below means little unless more than one row has been laid out.
        assertTrue(list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(titles.get(i), rowTitle(i));
        // Nothing has played yet, so the title shows the no_track text.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndControlsDriveTheService() throws Exception {
        open();
        List<String> titles = expectedTitles();
        row(0).performClick();
        awaitPlaying(titles.get(0));
        // 3100 ms of simulated play, and the seek bar counts milliseconds, so progress is at least
        // 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        SeekBar seek = activity.findViewById(R.id.seekbar);
        assertTrue(seek.getProgress() >= 2000);
        // HostAudio's 10000 ms tracks show as "0:10".
        assertEquals("0:10", text(R.id.time_total));
        assertNotEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        // Pausing swaps the buttons: play shows and pause hides.
        pumpUntil(() -> audio.isPaused() && visible(R.id.play) && !visible(R.id.pause));
        click(R.id.play);
        awaitPlaying(titles.get(0));
        click(R.id.next);
        awaitPlaying(titles.get(1));
        // The playing row is marked activated, and the previous one no longer is.
        assertTrue(row(1).isActivated() && !row(0).isActivated());
        click(R.id.prev);
        awaitPlaying(titles.get(0));
        // Calls the listener as a user's drag would (fromUser true) at 6000 ms; the screen passes
        // the seek on to the service.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 6000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 6000);
        // 6000 ms shows as "0:06".
        assertEquals("0:06", text(R.id.time_current));
        shadowOf(activity).clickMenuItem(R.id.stop);
        pumpUntil(() -> audio.isStopped() && visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() throws Exception {
        open();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The play button's tint serves as the "on" filter, and repeat starts untinted, as "off".
        Object on = ((ImageButton) activity.findViewById(R.id.play)).getColorFilter();
        Object off = repeat.getColorFilter();
        assertNotEquals(on, off);
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);

        // Each tap toggles shuffle, shows a toast and changes the tint.
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_on);
        assertEquals(on, shuffle.getColorFilter());
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_off);
        assertEquals(off, shuffle.getColorFilter());
        // Each row is the toast after one tap and the drawable shown then: repeat one, repeat all,
        // off, back where it began.
        int[][] cycle = {{R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp}};
        for (int[] step : cycle) {
            repeat.performClick();
            assertToast(step[0]);
            assertEquals(step[1], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // Tinted while repeating one or all, untinted once off.
            assertEquals(step[0] == R.string.repeat_is_off ? off : on, repeat.getColorFilter());
        }

        // The menu items set the same modes as the buttons, and the buttons follow them.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);

        // The screen is fully destroyed and opened again. The choices come back, and the service's
        // playlist holds ONE_TRACK.
        controller.pause().stop().destroy();
        open();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertEquals(on, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesGoesStopsAndRefreshes() throws Exception {
        open();
        row(0).performClick();
        awaitPlaying(expectedTitles().get(0));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, expectedTitles().get(0)),
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
        shadowOf(activity).clickMenuItem(R.id.stop);
        pumpUntil(() -> audio.isStopped() && visible(R.id.play));

        Menu menu = menu();
        // Only screens whose arrays hold something expandable get a refresh item; the rest end the
        // test here.
        if (!Playlist.isExpandable(activity, id("array", "track_types"), id("array", "track_files"))) {
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        // Nine episodes now, so a refresh adds one track per feed.
        serveFeeds(9);
        int refreshed = expectedTitles().size();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While refreshing, the item carries an action view, which goes away when the refresh
        // ends.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // expectedTitles now counts nine episodes per feed.
        pumpUntil(() -> list.getAdapter().getItemCount() == expectedTitles().size());
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // Saved on stop, the list comes back from the file without fetching the feed
        controller.pause().stop().destroy();
        // Feeds now answer with two episodes. A fetch would shrink the list, so an unchanged count
        // shows the list came from the saved file.
        serveFeeds(2);
        open();
        assertEquals(refreshed, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void longPressOffersInfoSoundsAndShare() throws Exception {
        // With no phone the context menu offers no ringtone entry; GSM is set back for the rest of
        // the test.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        assertFalse(contextMenu(0).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        String title = expectedTitles().get(0);

        pick(0, R.string.audio_context_menu_track_info);
        // The lookup shows a progress dialog first and then the info dialog, which is a support
        // AlertDialog.
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The dialog shown just before the info dialog is the progress dialog.
        assertTrue(info.isShowing() && shown.get(shown.size() - 2) instanceof ProgressDialog);
        // Dialog 3 is the one the test later shows as the progress dialog; none is registered
        // under that id after the lookup.
        assertNull(shadowOf(activity).getDialogById(3));
        // Audio533127 titles an asset's info with its title tag, which the test tones lack
        String infoTitle = screen == Audio533127.class ? activity.getString(R.string.track_has_no_title) : title;
        assertEquals(infoTitle, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        info.dismiss();
        // Back on the progress dialog drops the lookup; the dialog back without a track to fetch (as
        // after a restore) ends in the failure toast
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        pick(0, R.string.audio_context_menu_track_info);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Later tasks run normally again.
        ShadowPausedAsyncTask.reset();
        // Shows dialog 3 with no lookup pending, as after a restore.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        if (screen == Audio533094.class) // says so in a dialog of its own
            assertEquals(activity.getString(R.string.error_lost_track_info_item), ((TextView)
                    ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        else
            assertEquals(activity.getString(screen == Audio533127.class // its own words for it
                    ? R.string.error_url_is_empty : R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Storage is mounted, the write permission is denied and the write-settings operation is
        // refused, so setting a ringtone must first send the user to the settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The user comes back having allowed it, and the screen then asks for the storage
        // permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // Delivers the grant as the system would after the permission prompt.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED});
        pick(0, R.string.audio_context_menu_notification_sound);
        pick(0, R.string.audio_context_menu_alarm_sound);
        // pumpUntil records the three SetRingtoneService starts: ringtone, notification and alarm,
        // in that order.
        pumpUntil(() -> ringtones.size() == 3);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent set = ringtones.get(i);
            // Each start carries its ringtone type and the tapped track.
            assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(title, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        }

        pick(0, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, title),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Turned while an asset's lookup runs: the progress dialog comes back (Robolectric does not
        // restore managed dialogs, so the test shows it) before the playlist does, without a crash
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // The lookup is held again; recreate destroys and rebuilds the activity while it is still
        // pending.
        pick(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.reset();
        controller.recreate();
        activity = controller.get();
        // Showing dialog 3 on the new instance and idling must not throw.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void followsServiceBroadcastsAndKeepsListPosition() throws Exception {
        open();
        row(0).performClick();
        awaitPlaying(expectedTitles().get(0));
        click(R.id.pause);
        pumpUntil(() -> audio.isPaused());
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            // Six steps of 300 ms span 1800 ms, long enough to catch the current time blinking
            // between VISIBLE and INVISIBLE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        if (STEADY_WHEN_PAUSED.contains(screen))
            assertEquals(1, seen.size());
        else
            assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        // Broadcasts sent as the service sends them, with the default category, test the screen's
        // handling directly.
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 7000));
        assertEquals("0:07", text(R.id.time_current));
        // An empty now-playing text falls back to no_track.
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", ""));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Cannot play"));
        assertEquals("Cannot play", text(R.id.track_title));
        click(R.id.play);
        // Playing again ends the blink, and the time stays visible.
        pumpUntil(() -> audio.isPlaying() && visible(R.id.pause)
                && activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE);

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the end makes the first fully visible row greater than 0.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        int top = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);
        controller.pause().stop();
        // A stop and restart keeps the activity and its receivers; pausing must still work
        // afterwards.
        controller.restart().resume();
        click(R.id.pause);
        pumpUntil(() -> audio.isPaused());
        // Kept after destroy to watch whether it still blinks.
        View time = activity.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        // A screen left while paused blinks no more
        seen.clear();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            seen.add(time.getVisibility());
        }
        // Only one visibility seen means the blinking stopped with the screen.
        assertEquals(1, seen.size());
        open();
        RecyclerView again = activity.findViewById(R.id.recycler);
        // The new screen comes back at the same first visible row.
        assertEquals(top, ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        // Going up also finishes this screen.
        assertTrue(activity.isFinishing());
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void writeSettings(int mode) {
        // Sets the write-settings operation for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Taps the screen's row in the launcher and starts the activity the launcher asked for. */
    private void open() throws Exception {
        Activity launcher = LauncherTest.startLauncher();
        ListView screens = LauncherTest.findList(launcher.getWindow().getDecorView());
        // The screen's index in dashboard_classes is also its row in the launcher.
        int i = Arrays.asList(app.getResources().getStringArray(R.array.dashboard_classes)).indexOf(screen.getName());
        screens.performItemClick(screens.getAdapter().getView(i, null, screens), i, i);
        // Builds the screen from the intent the launcher started, so any extras it carries reach
        // onCreate.
        controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        opened.add(controller);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits for the adapter to be set and rows to be laid out before any test reads them.
        pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    private void pumpUntil(BooleanSupplier done) throws Exception {
        // Gives up after 10 seconds of real time and sleeps 2 ms between rounds, because
        // background work runs on real threads while the main looper moves only when idled.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; service " + audio.getPlaybackState()
                        + ", title " + text(R.id.track_title));
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service start queued since the last round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // Ringtone starts are only recorded, so tests can check them without running that
                // service.
                if (name.equals(SetRingtoneService.class.getName())) {
                    ringtones.add(intent);
                    continue;
                }
                ServiceController<?> service = services.get(name);
                // The first start of a class creates its controller, and later starts reuse it,
                // one instance per class as the system keeps it.
                if (service == null)
                    services.put(name, service = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create());
                // Delivers onStartCommand with the intent and a start id that grows with each
                // start.
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private void awaitPlaying(String title) throws Exception {
        pumpUntil(() -> audio.isPlaying() && title.equals(text(R.id.track_title))
                && visible(R.id.pause) && !visible(R.id.play));
    }

    /** The screen's resource of the given kind, e.g. R.array.Audio533093_track_files. */
    private int id(String type, String name) {
        // For Audio533093, ("array", "track_files") gives the id of Audio533093_track_files, or 0
        // if there is none.
        return app.getResources().getIdentifier(screen.getSimpleName() + "_" + name, type, app.getPackageName());
    }

    /** Serves each feed of the screen with n episodes. */
    private void serveFeeds(int n) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= n; i++)
            items.append(String.format(EPISODE, i));
        String[] files = app.getResources().getStringArray(id("array", "track_files"));
        // Every track_files entry is mapped whatever its type; only urls fetched through the proxy
        // ever look the map up.
        for (String file : files)
            web.serve(file, String.format(FEED, items).getBytes());
        episodes = n;
    }

    /** The titles the list shows: each feed in its place replaced by its episodes. */
    private List<String> expectedTitles() {
        String[] titles = app.getResources().getStringArray(id("array", "track_titles"));
        String[] types = app.getResources().getStringArray(id("array", "track_types"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // With titles A, F (a feed) and B and eight episodes, the list is A, Episode 1 to
            // Episode 8, then B.
            if (!types[i].equals("feed"))
                expected.add(titles[i]);
            else
                for (int e = 1; e <= episodes; e++)
                    expected.add("Episode " + e);
        }
        return expected;
    }

    private View row(int position) {
        // Null for a position that is not laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean visible(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
    }

    private void broadcast(Intent intent) {
        // The default category lets the intent match filters that list it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** The options menu as the screen builds and prepares it when the user opens it. */
    private Menu menu() {
        // A fresh menu each time, so the checks see what onPrepareOptionsMenu sets from the
        // current state.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void assertChecked(int... items) {
        Menu menu = menu();
        for (int item : items)
            assertTrue(menu.findItem(item).isChecked());
    }

    /** Long-presses a row and gives the titles of the context menu that opens. */
    private List<String> contextMenu(int position) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // The context menu appears as a platform AlertDialog whose list items are menu items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void pick(int position, int entry) {
        // The assertion below fails if the entry is not offered.
        int index = contextMenu(position).indexOf(activity.getString(entry));
        assertTrue(index >= 0);
        // Picks the entry by its index in the dialog's list.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
