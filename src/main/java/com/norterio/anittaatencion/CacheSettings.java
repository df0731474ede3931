/*
 * Answers from the external storage state whether the download cache can be read (mounted, even
 * read-only) and whether new files can be written into it (mounted read-write only).
 */
package com.norterio.anittaatencion;

import android.os.Environment;

/**
 * When the download cache may be used. Cached files live on the external storage, so they count
 * only while it is mounted, and new downloads need it writable.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * @return true while cached files can be read
     */
    public static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still lets existing cached files be used.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return true while files can be downloaded into the cache
     */
    public static boolean isDownloadEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
