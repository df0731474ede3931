/*
 * The operations a client uses on the download cache. Records are addressed by a key string, the
 * remote uri. selectFile chooses the cache description file the other calls act on. StatusListener
 * receives every state change of a record, including changes made through setItemState.
 */
package com.norterio.anittaatencion;

/**
 * The calls a client of the download cache makes on it; {@link AudioCacheService} answers them.
 */
public interface CacheRequest {

    /**
     * Told of every state change of a cache record.
     */
    interface StatusListener {
        /**
         * @param path the key (remote URI) of the record that changed
         * @param status the state the record has now
         */
        void onStatusChanged(String path, CacheItem.CacheState status);
    }

    /** Stores the resume position of a record. */
    void setProgress(String key, int progress);

    /**
     * Changes a record's state. A StatusListener is told of the change.
     */
    void setItemState(String key, CacheItem.CacheState state);

    /** Marks whether the record's file is cached. */
    void setDownloaded(String key, boolean downloaded);

    /** Selects the cache description file to work with. */
    void selectFile(String cacheFile);

    /** A record, or an empty one when there is none. */
    CacheItem getItem(String key);

    /** True if a record exists for the key. */
    boolean isDownloaded(String key);

    /** True if the record says its file is cached. */
    boolean isInCache(String fileName);

    /** The local path of a record, or "" when there is none. */
    String getFilePath(String fileName);

    /** Queues a download; false if nothing was queued. */
    boolean downloadFile(String uri);

    /** Cancels a queued or running download. */
    void cancelDownload(String uri);

    /** Deletes the cached file of a record; false if the record is not cached. */
    boolean deleteFile(String fileName);
}
