/*
 * Keeps per-URI download records (local path, cached flag, state, progress) for one cache
 * description file and reads or writes them as a binary stream. Every access to the HashMap holds
 * this map's monitor, but setState, setDownloaded and setProgress call the status listener after
 * releasing it, passing the state captured under the lock. Setters create a missing record,
 * getters leave the map unchanged, and getItem returns item.copy() or CacheItem.empty() rather
 * than the stored record.
 */
package com.norterio.anittaatencion;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of one cache description file, keyed by remote URI. The service changes it on the
 * main thread while savers read it on worker threads, so every access holds its lock.
 */
public class AudioCacheMap {

    /**
     * Told when a record's file has been deleted, or could not be.
     */
    public interface MapDeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /** Stands in until a service sets its own map; never changed. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile because notifyStatus reads it outside the lock; null means no status callbacks.
     */
    volatile CacheRequest.StatusListener statusListener;
    volatile MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(MapDeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Gets the record of a URI, creating it if it is missing.
     */
    private CacheItem record(String uri) {
        // Callers must hold the lock; read is the one exception, which holds only because its map
        // is not yet shared.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        // Read once into a local, so a listener cleared between the check and the call cannot
        // cause a NullPointerException.
        CacheRequest.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    /**
     * Copies the records of another map into this one; they replace records of the same URI, but a
     * record without a file keeps the file of the one it replaces.
     */
    void merge(AudioCacheMap other) {
        // Copies are taken under other's lock, which is released before this lock is taken, so the
        // two monitors are never held together and two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem old = items.get(entry.getKey());
                // Example: if this map has A with path /x and cached true, and other has A with an
                // empty path, A takes other's state and progress but keeps /x and cached true.
                if (old != null && item.filePath.isEmpty()) {
                    item.filePath = old.filePath;
                    item.cached = old.cached;
                }
                items.put(entry.getKey(), item);
            }
        }
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            // The listener runs after the lock is released, so its code never runs while holding
            // this map's monitor.
            record(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setDownloaded(String uri, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = record(uri);
            item.cached = downloaded;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    void setProgress(String uri, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = record(uri);
            // Progress is stored without a range check, and listeners are told only the state, not
            // the new value.
            item.progress = progress;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    /**
     * @return a copy of the record, or an empty one
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * @param key a remote URI, or a local path as kept in a record
     * @return the record's local path, the path itself if it is absolute, or ""
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.filePath;
        // Example: with no record, /sdcard/a.mp3 is returned as is, while a.mp3 or a
        // scheme-prefixed URI is not absolute and gives "", as does a null key.
        if (key != null && new File(key).isAbsolute())
            return key;
        return "";
    }

    synchronized void setFilePath(String uri, String absolutePath) {
        record(uri).filePath = absolutePath;
    }

    /**
     * @return the folder downloads are stored in
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * @return a path in the download folder named after the URI's last segment
     */
    String generateFilePath(String uri) {
        // Example: for x/My Song.mp3 the name becomes My_Song.mp3, since everything up to the last
        // slash is dropped and any character outside the class becomes an underscore; with no
        // slash, lastIndexOf gives -1 and the whole URI is used.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Writes the records: their count, then per record its URI, path, cached flag, state name and
     * progress.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The layout must stay in step with read; writeUTF throws UTFDataFormatException for a
        // string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads records written by {@link #write(OutputStream)} into a new map without listeners.
     * @throws IllegalArgumentException for an unknown state name
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count gives an empty map, and a stream that ends early throws
        // EOFException instead of returning a partial map.
        for (int count = in.readInt(); count > 0; count--) {
            // A URI repeated in the stream reuses its record, so the later fields win.
            CacheItem item = map.record(in.readUTF());
            item.filePath = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }
}
