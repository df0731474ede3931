/*
 * Checks that Audio533109 remembers a live stream row whose status page failed to load. The test
 * binds the real AudioService, opens the screen and asks for track info on row 2 three times. On
 * the first ask no page is served, so the row's file entry is stored in lastBadHtml and only the
 * title is shown. On the second ask the page is served, but the title is still shown alone. On the
 * third ask lastBadHtml has been cleared, so the page is fetched and the song follows the title.
 */
package com.norterio.anittaatencion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio533109's own track-info error path: a live stream whose status page failed is remembered
 * and shown with empty metadata from then on, without fetching the page again.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoMemoryTest {
    private static final String PAGE = "http://radio.example.com/7.html";
    /**
     * A new server for each test instance, closed in tearDown.
     */
    private final LocalWeb web = new LocalWeb();

    /**
     * Declared only so the field initializer may throw LocalWeb's checked exception.
     */
    public StreamInfoMemoryTest() throws Exception {
    }

    @After
    public void tearDown() {
        web.close();
    }

    @Test
    public void failedStreamStatusIsNotFetchedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to AudioService hands the screen the binder of a real, created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Audio533109 screen = Robolectric.buildActivity(Audio533109.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is the stream row that every ask in this test uses.
        String uri = screen.getResources().getStringArray(R.array.Audio533109_track_files)[2];
        String title = screen.getResources().getStringArray(R.array.Audio533109_track_titles)[2];

        askTrackInfo(screen, 2);
        assertEquals(title, screen.trackInfoTitle);
        assertEquals(uri, screen.lastBadHtml);

        // The page is served from now on, so the unchanged title on the next ask can only come
        // from the remembered failure.
        web.serve(PAGE, "12,1,40,100,9,128,Song".getBytes());
        askTrackInfo(screen, 2);
        assertEquals(title, screen.trackInfoTitle);
        // Clearing the remembered failure is what allows the third ask to fetch the page.
        screen.lastBadHtml = null;
        askTrackInfo(screen, 2);
        String nl = System.lineSeparator();
        assertEquals(title + nl + nl + "Song", screen.trackInfoTitle);
    }

    /** Long-presses the row, picks "track info" and waits until the lookup has been shown. */
    private static void askTrackInfo(Audio533109 screen, int row) throws Exception {
        // Cleared so the wait below can tell when a new lookup result has arrived.
        screen.trackInfoTitle = null;
        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info)))
                shadowOf(items).performItemClick(i);
        // Waits up to 500 rounds of 10 ms, about 5 seconds. The real sleep lets the background
        // fetch run, and idleFor runs what it posts back; on timeout this returns quietly and the
        // caller's assertion fails.
        for (int i = 0; i < 500 && screen.trackInfoTitle == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
