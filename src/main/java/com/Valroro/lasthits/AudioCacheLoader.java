package com.Valroro.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of internal storage into the map registered under its name, or into a new
 * map that it registers, and answers LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(null);
        }
        try {
            cacheMap.read(this, filename);
            AudioCacheService.registerMap(filename, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.Valroro.lasthits.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Valroro.lasthits.extra.FILENAME", filename);
        broadcast.putExtra("com.Valroro.lasthits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Valroro.lasthits.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
