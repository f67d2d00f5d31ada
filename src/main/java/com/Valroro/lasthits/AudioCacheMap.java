package com.Valroro.lasthits;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each audio address (the key) to its CacheItem. The saver, loader and updater services
 * read and write it on their worker threads, so the entries live in a concurrent map.
 */
public class AudioCacheMap {
    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Marks a file written by write
     */
    private static final int FILE_MAGIC = 0x41434d31;

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Listener listener;
    AudioCache.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /**
     * An untracked key starts being tracked here.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * statusListener is told of every change of status.
     */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = track(key);
        if (item.status != status) {
            item.status = status;
            AudioCache.StatusListener statusListener = this.statusListener;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public void setPath(String key, String path) {
        track(key).path = path;
    }

    /**
     * An untracked key gives CacheItem.empty().
     */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * The app's external cache folder, found without a Context.
     */
    public String getCacheDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.Valroro.lasthits/cache";
    }

    /**
     * One path a key: the key's hash keeps keys with the same last segment apart. For example,
     * "http://host/a/song.mp3" gives "<cache dir>/<hash>_song.mp3".
     */
    public String createPath(String key) {
        String lastSegment = key.substring(key.lastIndexOf('/') + 1);
        return getCacheDir() + "/" + Integer.toHexString(key.hashCode()) + "_" + lastSegment;
    }

    /**
     * Takes the other map's entries that this one lacks. Where both hold the same key cached at
     * different paths, this map's file is kept: the other's file is deleted and listener told.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            if (ours == null) {
                items.put(key, theirs);
            } else if (ours.cached && theirs.cached && !ours.path.equals(theirs.path)) {
                boolean success = new File(theirs.path).delete();
                if (listener != null) {
                    listener.onFileDeleted(key, theirs.path, success);
                }
            }
        }
    }

    /**
     * Writes the map to the file of internal storage. The format: a marker, the number of items,
     * then key, status name, progress, cached flag and path of each.
     */
    void write(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream writer = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            writer.writeInt(FILE_MAGIC);
            writer.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                writer.writeUTF(entry.getKey());
                writer.writeUTF(item.status.name());
                writer.writeInt(item.progress);
                writer.writeBoolean(item.cached);
                writer.writeUTF(item.path);
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the items of a file written by write, replacing those of the same keys.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void read(Context context, String filename) throws IOException {
        DataInputStream reader = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (reader.readInt() != FILE_MAGIC) {
                throw new IOException("not an audio cache file: " + filename);
            }
            int count = reader.readInt();
            for (int i = 0; i < count; i++) {
                String key = reader.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.ItemStatus.valueOf(reader.readUTF());
                item.progress = reader.readInt();
                item.cached = reader.readBoolean();
                item.path = reader.readUTF();
                items.put(key, item);
            }
        } finally {
            reader.close();
        }
    }
}
