/*
 * Keeps an in-memory map of cached audio items for one current cache file and drives separate
 * worker services for downloading, saving, loading and updating cache files. Work is started with
 * intents, and each worker's progress comes back as local broadcasts to one of four receivers. The
 * receivers update item state, the pending-download set, the active-download counter and the
 * foreground notification, then re-broadcast results under the AudioCache actions. The fields
 * currentFile, savingFileName, loadingFileName and queuedLoadFileName order the file work: a load
 * of a file that is still being saved is held until the saver replies. The map is saved once the
 * last active download ends, and again on destroy if it changed since the last save.
 */
package com.Valroro.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by passing item queries and updates to whichever AudioCacheMap is current,
 * so the results of binder calls depend on the last switchToFile or merge.
 */
public class AudioCacheService extends Service implements AudioCache {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none is. startSaver will not
     * start a second save of the same name while it is set, and loadFile queues a load of this
     * name instead of starting it.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose plain load is in flight. loadFile ignores a repeat request for
     * the same name, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR replies act
     * only when they match it.
     */
    private String loadingFileName;
    /**
     * Millisecond timestamp of the last item status change or completed load. It is compared with
     * lastSaveTime, and both start at 0, so a new service reports no changes until something
     * changes.
     */
    private long lastChangeTime;
    /**
     * Set only when a save this service started reports SAVED. A cancelled or failed save leaves
     * it unchanged, so hasChanges stays true and the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Outside listener that itemStatusListener calls after its own broadcast when this field is
     * non-null.
     */
    private AudioCache.StatusListener statusListener;

    /**
     * Keys whose download was started here or reported as DOWNLOADING. The set is created lazily
     * and set back to null whenever its last key is removed, so null and empty mean the same
     * thing.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. A key that is already present is not added twice, because the
     * set keeps unique keys.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe with a null set or a null key; both give false. download() relies on this to return
     * early for a key that is already in flight.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Static registry from cache file name to map, shared by every instance of this class. Other
     * components can look maps up through getCacheMap. ConcurrentHashMap allows reads and writes
     * from several threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the name's entry, and a non-null map
     * replaces any earlier map under that name. The registry itself is created on the first call
     * with a usable name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before any
     * registration has created the registry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file is gone. For a
     * file named a.cache the key is "notfound_a.cache". apply() writes to disk in the background,
     * while the in-memory preferences update at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false. The filename must be non-null.
     * An empty name returns false without opening the preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * A strict comparison, so equal timestamps count as saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFile. When currentFile is still empty, startSaver ignores
     * the request.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so the map can be found by
     * name through getCacheMap. The saver is started with ContextCompat.startForegroundService,
     * which on Android O and later requires that service to call startForeground soon after it
     * starts. A second request for the name already being saved does nothing.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerMap(filename, cacheMap);

                intent.putExtra("com.Valroro.lasthits.extra.FILENAME", filename);
                this.savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Builds the builder once and reuses it. It posts on the "audio_cache" channel that onCreate
     * creates. Text and progress set by later callers stay on the shared builder until they are
     * set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Turns deletion results reported by the map into DELETED broadcasts, or into ERROR broadcasts
     * that carry the key and a message naming the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the field is initialised. onCreate attaches itemStatusListener to it, or
     * replaces it if it is the EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Empty until switchToFile names a file. download() tags each request with it, and the
     * downloader receiver compares replies against it to tell the current file's downloads from
     * other files' downloads.
     */
    String currentFile = "";

    /**
     * Load request held back because the same file was being saved. Each saver reply that clears
     * savingFileName starts it and then empties this field.
     */
    private String queuedLoadFileName = "";

    /**
     * Set in onCreate. Every broadcast helper below uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Generic error with an empty FILE extra and no message. It is used when a save or load fails
     * and no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valroro.lasthits.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one key or file, with a readable message for listeners.
     */
    final void broadcastErrorFor(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valroro.lasthits.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.Valroro.lasthits.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valroro.lasthits.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valroro.lasthits.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the item key and TO_PATH carries the local file path. The DOWNLOADED
     * broadcast below uses the same layout.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valroro.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.Valroro.lasthits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Valroro.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.Valroro.lasthits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Number of downloads started by download() that have not yet reported an end. Every end path
     * decrements it, clamps it at 0 and, on reaching 0, saves changes and removes the foreground
     * notification.
     */
    private int activeDownloads;

    /**
     * Handles the saver's replies. It acts only on a reply whose filename equals savingFileName,
     * so replies for any other save are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valroro.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // Marks the map as saved, so hasChanges turns false until the next change.
                        lastSaveTime = System.currentTimeMillis();

                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Valroro.lasthits.AudioCache.broadcast.SAVED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.Valroro.lasthits.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // Clearing the name before loadFile is required. loadFile queues instead
                        // of loading while the name still equals savingFileName, so the held load
                        // would be queued again and never start.
                        savingFileName = "";

                        if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                            loadFile(queuedLoadFileName);
                            // loadFile clears the queue itself when it starts a load. This line
                            // also clears it when loadFile skipped the request because the same
                            // name was already loading.
                            queuedLoadFileName = "";
                        }
                    }
                }
            } else if ("com.Valroro.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // A cancelled save keeps lastSaveTime unchanged, so the changes still
                        // count as unsaved.
                        broadcastCancelled(filename);
                        savingFileName = "";

                        if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                            loadFile(queuedLoadFileName);
                            queuedLoadFileName = "";
                        }
                    }
                }
            } else if ("com.Valroro.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // A failed save reports the generic error, without the filename.
                        broadcastError();
                        savingFileName = "";

                        if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                            loadFile(queuedLoadFileName);
                            queuedLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies in two modes, selected by the MERGE_AND_DELETE extra: merge a
     * loaded file into the current map and delete it, or make a loaded file the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valroro.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Valroro.lasthits.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then drop its file
                        if (filename != null && filename.length() > 0) {
                            // A merge reply for the current file itself is ignored.
                            if (!filename.equals(currentFile)) {
                                // The loaded map is expected to be registered under the loaded
                                // filename. If no map is found there, the reply is dropped without
                                // any state change.
                                AudioCacheMap cacheMap = getCacheMap(filename);
                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.listener = mapListener;
                                        cacheMap.statusListener = itemStatusListener;
                                        // merge is called on the loaded map with the current map
                                        // as argument. The loaded map then replaces the current
                                        // one and is registered under currentFile, so the current
                                        // name now resolves to the combined map.
                                        if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                            cacheMap.merge(AudioCacheService.this.cacheMap);
                                        }
                                        AudioCacheService.this.cacheMap = cacheMap;
                                        registerMap(currentFile, AudioCacheService.this.cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(filename);
                                    String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // Deletes the merged file in the background. Its result is
                                        // not used.
                                        FileDeleteTask fileDeletor = new FileDeleteTask(
                                                new FileDeleteTask.Callback() {
                                                    @Override
                                                    public void onDeleted(boolean isDeleted) {
                                                        // nothing
                                                    }
                                                }
                                        );
                                        fileDeletor.execute(filePath);
                                    }

                                    // Marks the merged file as gone and drops its registry entry,
                                    // so that name no longer resolves to the map that is now
                                    // current.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    // Counts the merge as a change, so the next saveIfChanged
                                    // writes the combined map under currentFile.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A plain load reply is accepted only for the current file. Replies for
                        // other names are ignored.
                        if (filename.equals(currentFile)) {
                            // The loader registered the loaded map under this name, so
                            // switchToFile finds it, attaches the listeners and calls merge on it
                            // with the previous map. If the name is not registered, switchToFile
                            // creates an empty map and calls loadFile. That call does nothing,
                            // because loadingFileName still equals this name until the line that
                            // clears it below.
                            switchToFile(filename, true);

                            if (filename.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }

                            // Marks the freshly loaded data as changed, so hasChanges becomes true
                            // after every completed load.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.Valroro.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
                if (filename != null) {
                    // Only the load in flight may be reported as cancelled.
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.Valroro.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences and no error is
                // broadcast. In plain mode it is an error, but only if it is the load in flight.
                if (intent.getBooleanExtra("com.Valroro.lasthits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.Valroro.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");
                // Loader errors in merge mode are ignored. Only a failure of the plain load in
                // flight is reported.
                if (!intent.getBooleanExtra("com.Valroro.lasthits.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current. Each item status change updates
     * lastChangeTime, so a download's status updates alone make the next saveIfChanged write the
     * map. The status must be non-null, because its enum name goes into the broadcast.
     */
    private AudioCache.StatusListener itemStatusListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            {
                Intent intent = new Intent();
                intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Valroro.lasthits.extra.STATUS", status.name());
                intent.putExtra("com.Valroro.lasthits.extra.FILE", filename);
                localBroadcastManager.sendBroadcast(intent);
            }

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * This setter and the others below do nothing when cacheMap is null, which is the case after
     * onDestroy.
     */
    public final void setStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is attached.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String key) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isTracked(key);
        }
        return cached;
    }

    public final boolean isCached(String key) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(key);
        }
        return cached;
    }

    /**
     * Returns an empty string when no map is attached. Otherwise it returns the map's stored path
     * for the key.
     */
    public final String getFilePath(String iKey) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(iKey);
        }
        return path;
    }

    /**
     * Plain download: no overwrite, no autoplay and no callback intent.
     */
    public final boolean downloadFile(String iKey) {
        return download(iKey, false, false, null);
    }

    /**
     * Returns true for a key the current map marks as cached, whatever the outcome of the
     * deletion. It returns false with no map, an empty key, no connectivity, or a key that is not
     * cached.
     */
    public final boolean deleteFile(final String key) {
        boolean handled = false;
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityChecker.isAvailable()) {
                    if (cacheMap.isCached(key)) {
                        final String filePath = cacheMap.getPath(key);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            // The file is deleted in the background. The callback marks the item
                            // uncached and READY and broadcasts DELETED, or broadcasts an error if
                            // the deletion failed.
                            if (file.exists()) {
                                FileDeleteTask fileDeletor = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                            @Override
                                            public void onDeleted(boolean isDeleted) {
                                                if (isDeleted) {
                                                    cacheMap.setCached(key, false);
                                                    cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                                                    broadcastDeleted(key, filePath);
                                                } else {
                                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
                                                }
                                            }
                                        }
                                );
                                fileDeletor.execute(filePath);
                            } else {
                                // The file is already missing on disk, so only the map is updated
                                // and no DELETED broadcast is sent.
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                            }
                        }
                        // Still true when the stored path is empty, even though nothing was
                        // deleted then.
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Ignores an empty name and a name already loading. The loader runs as a plain started
     * service. Its outcome arrives through AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                // a save of the same file is still writing: the saver's reply starts the load
                if (filename.equals(savingFileName)) {
                    queuedLoadFileName = filename;
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.Valroro.lasthits.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);

                // A load that starts directly satisfies any matching held request, so the held
                // copy is dropped.
                if (filename.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * With no registered map for the name, it installs a new empty map, registers it and starts
     * loading the file. Otherwise it reuses the registered map, and merges the previous map into
     * it only when load is true. In both cases currentFile becomes the name. For example,
     * switchToFile("b", false) with "b" already registered just repoints to b's map and keeps
     * nothing from the old one.
     */
    final void switchToFile(String filename, boolean load) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = itemStatusListener;
            registerMap(filename, this.cacheMap);

            loadFile(filename);
        } else {
            cacheMap.listener = mapListener;
            cacheMap.statusListener = itemStatusListener;

            if (load && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFile = filename;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or when
     * a download was started. It returns false with no map, an empty key, or no connectivity when
     * a download would be needed.
     */
    public final boolean download(String iKey, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        boolean handled = false;
        if (isPendingDownload(iKey)) {
            return true;
        }
        if (cacheMap != null) {
            if (iKey != null && iKey.length() > 0) {
                // overwrite skips this check. A cached item whose file has gone from disk falls
                // through and is downloaded again.
                if (!overwrite && cacheMap.isCached(iKey)) {
                    String filePath = cacheMap.getPath(iKey);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(iKey, CacheItem.ItemStatus.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.Valroro.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.Valroro.lasthits.extra.FROM_URI", iKey);
                        intent.putExtra("com.Valroro.lasthits.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(intent);

                        handled = true;
                    }
                }
                if (!handled) {
                    if (ConnectivityChecker.isAvailable()) {
                        // QUEUED goes through the map's status path, so itemStatusListener
                        // broadcasts it and records a change.
                        cacheMap.setStatus(iKey, CacheItem.ItemStatus.QUEUED);

                        // The result of mkdirs is not checked. If the folder already exists, it
                        // returns false and nothing changes.
                        File subFolder = new File(cacheMap.getCacheDir());
                        subFolder.mkdirs();

                        // The new path is stored in the map first and then read back from it for
                        // the TO_PATH extra.
                        String filePath = cacheMap.createPath(iKey);
                        cacheMap.setPath(iKey, filePath);

                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.Valroro.lasthits.extra.FROM_URI", iKey);
                        intent.putExtra("com.Valroro.lasthits.extra.TO_PATH", cacheMap.getPath(iKey));
                        intent.putExtra("com.Valroro.lasthits.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.Valroro.lasthits.extra.AUTOPLAY", autoPlay);
                        // Tags the request with the file that is current now, so replies can still
                        // be matched after the service switches to another file.
                        intent.putExtra("com.Valroro.lasthits.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.Valroro.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayPendingIntent != null) {
                            intent.putExtra("com.Valroro.lasthits.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                        }
                        // The downloader always receives OVERWRITE false. The overwrite argument
                        // only controls the cache check above.
                        intent.putExtra("com.Valroro.lasthits.extra.OVERWRITE", false);

                        // A response of type text/html is listed as unacceptable for an audio
                        // download.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.Valroro.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Each download started counts one active download and (re)posts the
                        // single foreground notification. The same id is used every time, so
                        // repeated calls update one notification instead of stacking several. A
                        // key that is already pending returns early, before the counter is touched.
                        ++activeDownloads;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(intent);
                        // The key is added only after the downloader starts, which makes a second
                        // request for it return early at the top of this method.
                        addPendingDownload(iKey);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Handles replies from the updater that records downloads belonging to a cache file other than
     * the current one. Each reply is matched by its KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valroro.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String iKey = intent.getStringExtra("com.Valroro.lasthits.extra.KEY");
                if (iKey != null && iKey.length() > 0) {
                    String toPath = intent.getStringExtra("com.Valroro.lasthits.extra.PATH");

                    // The autoplay intent is sent before the pending check, so it fires even for a
                    // key this instance never tracked. A cancelled PendingIntent is skipped
                    // without any report.
                    if (intent.getBooleanExtra("com.Valroro.lasthits.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Valroro.lasthits.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Only a key this instance still has pending adjusts the counter and may end
                    // foreground mode. Any other key just produces the DOWNLOADED broadcast.
                    if (isPendingDownload(iKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(iKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(iKey, toPath);

                        // The counter is clamped at 0, so extra replies cannot push it negative.
                        // Reaching 0 saves changes first and then removes the foreground
                        // notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(iKey, toPath);
                    }
                }
            } else if ("com.Valroro.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String iKey = intent.getStringExtra("com.Valroro.lasthits.extra.KEY");
                if (iKey != null && iKey.length() > 0) {
                    // Cancelled or failed updates of untracked keys are dropped without any
                    // broadcast.
                    if (isPendingDownload(iKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(iKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Valroro.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String iKey = intent.getStringExtra("com.Valroro.lasthits.extra.KEY");
                if (iKey != null && iKey.length() > 0) {
                    if (isPendingDownload(iKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(iKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. isCurrent is computed once per broadcast from the file
     * tag set in download(). A broadcast is applied to the map when it belongs to the current file
     * or when the current map tracks its key. cacheMap is used without a null check, which relies
     * on onDestroy unregistering this receiver before it clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.Valroro.lasthits.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFile));

            if ("com.Valroro.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.Valroro.lasthits.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

                        // Re-adds the key to the pending set, which also covers downloads this
                        // instance did not start itself.
                        addPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Valroro.lasthits.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.Valroro.lasthits.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.Valroro.lasthits.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.Valroro.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.Valroro.lasthits.extra.TO_PATH");

                        // Marks the item cached before setting its status, so listeners that react
                        // to DOWNLOADED already see it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Valroro.lasthits.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Valroro.lasthits.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Must be computed before the key is removed from the pending set, because
                        // isPendingDownload turns false after the removal.
                        boolean updateNow = (isCurrent || isPendingDownload(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Valroro.lasthits.AudioCache.broadcast.DOWNLOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.Valroro.lasthits.extra.FROM_URI", fromUri);
                            broadcast.putExtra("com.Valroro.lasthits.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        if (updateNow) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the inner block above also ran for a tracked key, because it
                    // depends only on the file tag.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.Valroro.lasthits.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // The intent names the updater class explicitly. It first
                                    // copies every extra of the download broadcast, then
                                    // overwrites the file, key and path extras, so those three are
                                    // set by this service.
                                    Intent updaterIntent = new Intent("com.Valroro.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.Valroro.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.Valroro.lasthits.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.Valroro.lasthits.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.Valroro.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        // Byte counts default to 0 when missing and are cast to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("com.Valroro.lasthits.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.Valroro.lasthits.extra.TOTAL_BYTES", 0);
                        String lastSegment = "";
                        {
                            String toPath = intent.getStringExtra("com.Valroro.lasthits.extra.TO_PATH");
                            if (toPath != null) {
                                // Keeps only the file name for the notification text. For
                                // "/files/cache/song.mp3" the index is the last slash and the text
                                // becomes "song.mp3". Backslash is tried only when there is no
                                // slash, and a path with neither separator is shown whole.
                                int index = toPath.lastIndexOf('/');
                                if (index < 0) {
                                    index = toPath.lastIndexOf('\\');
                                }
                                if (index >= 0) {
                                    toPath = toPath.substring(index + 1);
                                }
                                lastSegment = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(lastSegment)
                                .setProgress((int) totalSize, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.Valroro.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        // Computed before the key leaves the pending set, for the same reason as
                        // updateNow above.
                        boolean clearNow = (isCurrent || isPendingDownload(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (clearNow) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.Valroro.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                        // A non-empty message is forwarded together with the key. Otherwise the
                        // generic error without a file is sent.
                        String errorMessage = intent.getStringExtra("com.Valroro.lasthits.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Valroro.lasthits.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.Valroro.lasthits.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.Valroro.lasthits.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        boolean clearNow = (isCurrent || isPendingDownload(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (clearNow) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters here. The broadcast manager must exist before any receiver or broadcast uses
     * it, and on Android O and later the "audio_cache" channel must exist before a notification is
     * posted to it. Each receiver is registered only if its field is null, so it is registered
     * once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. Lights, vibration and the badge
            // are turned off, and the notification is hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map, so that updates never reach the shared placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valroro.lasthits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Valroro.lasthits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Valroro.lasthits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Valroro.lasthits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Valroro.lasthits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valroro.lasthits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Valroro.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Valroro.lasthits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save or load can be in flight before this instance has started one, so both
                // names start empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valroro.lasthits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Valroro.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Valroro.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Valroro.lasthits.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valroro.lasthits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Valroro.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Valroro.lasthits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no reply can reach a null map. saveIfChanged runs
     * before cacheMap is cleared, because startSaver registers that map for the saver to find. The
     * map stays in the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaches the callbacks, so that later activity on a map still held in the registry does
        // not call back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. The intent and its action must be non-null. START and
     * SET_ITEM do nothing here beyond starting the service. START_NOT_STICKY means the system does
     * not recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Valroro.lasthits.AudioCache.action.START")) {
        } else if (action.equals("com.Valroro.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // Without ONLY_IF_CHANGED, a save is always started. With it, the save is skipped when
            // the map is unchanged since the last SAVED reply.
            if (!intent.getBooleanExtra("com.Valroro.lasthits.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.Valroro.lasthits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Valroro.lasthits.extra.FILENAME");

            // A missing name falls back to currentFile. If both are empty, loadFile ignores the
            // request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.Valroro.lasthits.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Valroro.lasthits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Valroro.lasthits.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Valroro.lasthits.extra.AUTOPLAY", false);
            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.Valroro.lasthits.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here, so a refused download leaves no trace from this
            // path.
            download(fromUri, overwrite, autoPlay, autoPlayPendingIntent);
        } else if (action.equals("com.Valroro.lasthits.AudioCache.action.DELETE")) {
            String deleteUri = intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
            // An offline device or an uncached key makes deleteFile do nothing, with no report
            // from this path.
            deleteFile(deleteUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // use this method to disconnect anything you do in onBind
        return true;
    }
}
