/*
 * A plain mutable record of one cached download: whether the file is cached, its local path, its
 * state and a resume position. AudioCacheMap stores these under the remote uri, and copy() gives a
 * separate record with the same four values, so changes to the copy do not reach the original.
 */
package com.norterio.anittaatencion;

/**
 * One record of the download cache, kept by {@link AudioCacheMap} under the remote URI.
 */
public class CacheItem {

    /**
     * States of a record. READY means idle: nothing is pending for it.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True while the record says its file is cached. */
    public boolean cached;
    /** Absolute path of the local file, or "". */
    public String filePath = "";
    /**
     * A new or empty record starts in NONE.
     */
    public CacheState state = CacheState.NONE;
    /** Resume position. */
    int progress;

    /**
     * @return a record with no file, not cached, in state NONE
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Strings are immutable, so copying the references is enough to keep the two records
     * independent.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filePath = filePath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
