package com.norterio.anittaatencion;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Track info of a live stream on the screens whose own callbacks carry the status lookup
 * (Audio533118's TrackLoadCallback, Audio533123$16, Audio533127's listener): the server's status
 * fills the dialog, and a status page that cannot be had still opens it with the item alone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamTrackInfoTest {
    private static final int STREAM_ROW = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio533118.class}, {Audio533123.class}, {Audio533127.class}});
    }

    private final Class<? extends AndromoActivity> screen;
    private LocalWeb web;
    private ActivityController<? extends AndromoActivity> controller;
    private ServiceController<AudioService> service;

    public StreamTrackInfoTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        web = new LocalWeb();
        service = Robolectric.buildService(AudioService.class).create();
        AudioService audio = service.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
        controller = Robolectric.buildActivity(screen).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        service.destroy();
        web.close();
    }

    @Test
    public void statusFillsTheDialogAndAMissingPageLeavesTheItem() throws Exception {
        web.serve("http://radio.example.com/7.html",
                "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(ISO_8859_1));
        Dialog info = showStreamInfo();
        String sep = System.getProperty("line.separator");
        assertEquals("Example Radio" + sep + sep + "Artist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(controller.get().getString(R.string.metadata_bitrate, 128)));
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show
        controller.get().removeDialog(2);

        web.pages.clear();
        info = showStreamInfo();
        assertEquals("Example Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private Dialog showStreamInfo() throws Exception {
        RoboMenuItem item = new RoboMenuItem(STREAM_ROW);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog info = shadowOf(controller.get()).getDialogById(2);
            if (shadowOf(controller.get()).getDialogById(3) == null && info != null && info.isShowing()) {
                return info;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
