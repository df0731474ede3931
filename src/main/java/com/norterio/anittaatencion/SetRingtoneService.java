package com.norterio.anittaatencion;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio (an asset under the
 * playlist's asset folder, or a remote file fetched over http) to the shared folder for that kind
 * of sound, enters the copy in the media store as that kind of sound and makes it the default for
 * the type. Answers with a local RINGTONE_SET broadcast, or ERROR when any step fails, in which case
 * the default stays as it was.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.norterio.anittaatencion.SetRingtoneService.";
    /** The AudioItem to set. */
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, "" or null for the assets root. */
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = ACTION_ERROR;
        try {
            setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            result = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Not a sound type: " + type);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(kind, true);
        Uri entry;
        try (InputStream in = openTrack(item, folder)) {
            entry = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeShared(in, name, directory, values) : storeFile(in, name, directory, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
    }

    /** From Android 10 on, the media store places the file and takes its bytes. */
    private Uri storeShared(InputStream in, String name, String directory, ContentValues values) throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        ContentResolver resolver = getContentResolver();
        Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (entry == null) {
            throw new IOException("The media store did not take " + name);
        }
        try (OutputStream out = resolver.openOutputStream(entry)) {
            copy(in, out);
        } catch (IOException e) {
            resolver.delete(entry, null, null);
            throw e;
        }
        return entry;
    }

    /** Before Android 10, the file is written to the shared folder and then entered by its path. */
    private Uri storeFile(InputStream in, String name, String directory, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        // An earlier copy at this path leaves an entry that would clash with the new one. Deleting
        // that entry deletes its file too, so it goes before the new file is written.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (entry == null) {
            throw new IOException("The media store did not take " + path);
        }
        return entry;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(name);
        }
        return new URL(item.uri).openStream();
    }
}
