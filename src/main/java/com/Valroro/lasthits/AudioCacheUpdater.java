package com.Valroro.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME. Answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.Valroro.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.Valroro.lasthits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Valroro.lasthits.extra.KEY");
        String result = "ERROR";
        try {
            // a map registered under the file holds at least what the file does
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    cacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // a cache file that is not written yet starts empty
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.Valroro.lasthits.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            cacheMap.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.Valroro.lasthits.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
