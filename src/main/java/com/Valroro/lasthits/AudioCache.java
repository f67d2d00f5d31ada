package com.Valroro.lasthits;

import android.app.PendingIntent;

/**
 * The audio cache as its bound clients see it. Keys are the addresses of the audio files.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    void setStatus(String key, CacheItem.ItemStatus status);

    void setProgress(String key, int progress);

    void setCached(String key, boolean cached);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean downloadFile(String key);

    boolean deleteFile(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent);
}
