/*
 * Loads one cache description file, named by the FILENAME extra, from the app's files through
 * AtomicFile, and registers the parsed AudioCacheMap with AudioCacheService under that name.
 * IntentService handles each request in turn on its worker thread, and every request ends with a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.norterio.anittaatencion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache description file from the app's files and registers its map with
 * {@link AudioCacheService#registerCacheMap(String, AudioCacheMap)} before replying LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.norterio.anittaatencion.extra.FILENAME");
        String result;
        try (InputStream in = new AtomicFile(getFileStreamPath(fileName)).openRead()) {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The merge flag is echoed, since the service handles merge replies apart.
        Intent reply = new Intent("com.norterio.anittaatencion.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.norterio.anittaatencion.extra.FILENAME", fileName);
        reply.putExtra("com.norterio.anittaatencion.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norterio.anittaatencion.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
