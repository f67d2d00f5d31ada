package com.Valroro.lasthits;

/**
 * What the audio cache knows of one audio address: where its download stands and, once it is
 * cached, the path of its file.
 */
public class CacheItem {
    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public volatile ItemStatus status = ItemStatus.READY;
    public volatile int progress;
    public volatile boolean cached;
    public volatile String path = "";

    /**
     * The item of an address that is not tracked: READY, not cached, with an empty path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
