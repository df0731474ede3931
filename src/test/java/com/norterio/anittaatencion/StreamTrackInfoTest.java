/*
 * Runs the live stream track info check once for each of six screen classes. setUp binds the real
 * AudioService. infoOfStream serves a status page, opens a fresh screen, long-presses row 2 and
 * picks track info. It then checks that a progress dialog appears and polls until a support
 * AlertDialog replaces it. A good page must add the song and a listener line, and a bad page must
 * still open the dialog with the title alone. tearDown closes every opened screen and the server.
 */
package com.norterio.anittaatencion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Track info of a screen's live stream row, the branch the job tests leave out: the status page
 * reaches each screen through its own stream listener.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamTrackInfoTest {
    private static final String STATUS = "http://radio.example.com/7.html";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The name pattern {0} labels each run with its screen class.
        return Arrays.asList(new Object[][] {{Audio533094.class}, {Audio533096.class}, {Audio533099.class},
                {Audio533118.class}, {Audio533123.class}, {Audio533127.class}});
    }

    private final Class<? extends AndromoActivity> screen;
    private final LocalWeb web = new LocalWeb();
    /**
     * Every controller opened in a test is kept so that tearDown can destroy all of them, even
     * when an assertion fails partway through.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private AndromoActivity activity;

    public StreamTrackInfoTest(Class<? extends AndromoActivity> screen) throws IOException {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // The system's part: binding reaches the real AudioService
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
        web.close();
    }

    @Test
    public void statusPageFillsTheDialogAndABadPageStillOpensIt() throws Exception {
        // The listener line must contain 12 and 9 taken from this page.
        Dialog info = infoOfStream("<html><body>12,1,40,100,9,128,Song</body></html>");
        String nl = System.getProperty("line.separator");
        assertEquals("Example Radio" + nl + nl + "Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));

        // A new screen again, now with the page at STATUS replaced by one that has no comma
        // fields.
        info = infoOfStream("<html><body>Server busy</body></html>");
        assertEquals("Example Radio", text(info, R.id.title_text));
        // With no usable figures the listener line is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Opens the screen, long-presses the stream's row (2), picks track info and waits for the info
     * dialog. A new screen each time: the host re-shows a managed dialog without preparing it again.
     */
    private Dialog infoOfStream(String statusPage) throws Exception {
        // Served before the screen opens, so the fetch started by the menu pick finds it.
        web.serve(STATUS, statusPage.getBytes());
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getLayoutManager().findViewByPosition(2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = activity.getString(R.string.audio_context_menu_track_info);
        // Menu entries are matched by title, not by position, so a different menu order does not
        // break the pick.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (wanted.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString()))
                shadowOf(items).performItemClick(i);
        // Right after the pick, and before the fetch has finished, a progress dialog must be
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The menu is an android.app.AlertDialog and the progress dialog is not a support
        // AlertDialog, so only the info dialog ends this loop. The 2 ms sleeps give the fetch
        // thread time, and the loop fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !(ShadowDialog.getLatestDialog()
                instanceof android.support.v7.app.AlertDialog); Thread.sleep(2)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the dialog has no view with this id or the view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
