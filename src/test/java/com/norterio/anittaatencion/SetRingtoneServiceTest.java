package com.norterio.anittaatencion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService, started as the screens start it after their permission steps. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.norterio.anittaatencion.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The local broadcasts the service answers with. */
    private List<String> setSound(AudioItem item, String folder, int type) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /** The file of a media store entry. */
    private File fileOf(Uri entry) {
        try (Cursor row = app.getContentResolver().query(entry, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return new File(row.getString(0));
        }
    }

    @Test
    public void eachSoundTypeGetsTheTrackAsItsNewDefault() throws Exception {
        byte[] track;
        try (InputStream in = app.getAssets().open("test/tone.ogg")) {
            track = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            AudioItem item = new AudioItem(AudioItem.Type.ASSET, "tone.ogg", "Tone", "");
            assertEquals(Collections.singletonList(P + "RINGTONE_SET"), setSound(item, "test", types[i]));

            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(track, Files.readAllBytes(fileOf(chosen).toPath()));
            try (Cursor entry = app.getContentResolver().query(chosen, new String[]{kinds[i]}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(1, entry.getInt(0));
            }
        }
    }

    /** A missing asset or remote file ends in ERROR, with the default left as it was. */
    @Test
    public void unreadableTrackEndsInErrorAndKeepsTheDefault() throws Exception {
        Uri before = Uri.parse("content://media/external/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, before);
        try (LocalWeb web = new LocalWeb()) {
            for (AudioItem item : new AudioItem[]{new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Gone", ""),
                    new AudioItem(AudioItem.Type.FILE, "http://files.example.com/missing.mp3", "Gone", "")}) {
                assertEquals(Collections.singletonList(P + "ERROR"), setSound(item, "test", RingtoneManager.TYPE_ALARM));
                assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            }
        }
    }
}
