/*
 * Exercises AudioCacheService through the intents it handles and the methods its binder exposes.
 * Each test listens for the cache's local broadcasts and starts work with onStartCommand. It then
 * calls runStartedServices, which runs the started IntentServices and those they start in turn, so
 * downloads, saves and loads complete before the assertions. An HTTP server on loopback serves an
 * audio file, an HTML page under an .mp3 path and a 404. The tests cover downloads and their
 * progress notification, refused downloads and deletion. They also cover saving a map and loading
 * it into a new service, a load queued behind a save, merging maps, and a download recorded in a
 * file that is no longer current.
 */
package com.Valroro.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheServiceTest extends AndroidTest {
	private static final String PREFIX = "com.Valroro.lasthits.AudioCache.broadcast.";
	private static final String FROM_URI = "com.Valroro.lasthits.extra.FROM_URI";
	private static final String TO_PATH = "com.Valroro.lasthits.extra.TO_PATH";

	/**
	 * Field initialisers register these receivers before each test; resetProcess clears
	 * LocalBroadcastManager afterwards, so receivers do not carry over between tests.
	 */
	private final List<Intent> broadcasts = listen(PREFIX + "DOWNLOADED", PREFIX + "ALREADY_IN_CACHE",
			PREFIX + "ERROR", PREFIX + "DELETED", PREFIX + "SAVED", PREFIX + "LOADED");
	/**
	 * STATUS_CHANGE is collected apart, so the result broadcasts can be compared as a short list.
	 */
	private final List<Intent> statusChanges = listen(PREFIX + "STATUS_CHANGE");
	private final ServiceController<AudioCacheService> controller =
			Robolectric.buildService(AudioCacheService.class).create();
	private final AudioCacheService service = controller.get();

	private String server() throws Exception {
		return serve(new Object[] { "/song.mp3", 200, "audio/mpeg", "ID3 the song's bytes" },
				new Object[] { "/page.mp3", 200, "text/html; charset=utf-8", "<html></html>" },
				new Object[] { "/gone.mp3", 404, "text/plain", "gone" });
	}

	/**
	 * Idling after the services run delivers any answers still posted to the main looper.
	 */
	private void download(String key) throws Exception {
		service.onStartCommand(new Intent("com.Valroro.lasthits.AudioCache.action.DOWNLOAD")
				.putExtra(FROM_URI, key), 0, 1);
		runStartedServices();
		idle();
	}

	@Test
	public void downloadsIntoTheCache() throws Exception {
		String key = server() + "/song.mp3";
		// the notification as the service left it on each PROGRESS answer
		final List<Notification> progress = new ArrayList<>();
		// Each PROGRESS broadcast records the notification posted under
		// R.id.audio_download_notification at that moment.
		IntentFilter filter = new IntentFilter("com.Valroro.lasthits.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification));
			}
		}, filter);
		download(key);

		List<String> statuses = new ArrayList<>();
		for (Intent change : statusChanges) {
			statuses.add(change.getStringExtra("com.Valroro.lasthits.extra.STATUS"));
		}
		// The item goes through QUEUED, DOWNLOADING and DOWNLOADED in that order, one
		// STATUS_CHANGE each.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertEquals(Arrays.asList("DOWNLOADED"), actions(broadcasts));
		String path = broadcasts.get(0).getStringExtra(TO_PATH);
		// The file lands under the cache directory and keeps the address's last segment as its
		// name.
		assertTrue(path.startsWith(service.cacheMap.getCacheDir()) && path.endsWith("song.mp3"));
		assertEquals("ID3 the song's bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		assertTrue(service.isCached(key));
		assertEquals(path, service.getFilePath(key));
		// The body, "ID3 the song's bytes", is 20 bytes long, and the test expects that length as
		// the progress maximum.
		assertEquals(20, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progress.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("song.mp3"));

		// A second download of a cached key answers ALREADY_IN_CACHE with the same path.
		download(key);
		assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), actions(broadcasts));
		assertEquals(path, broadcasts.get(1).getStringExtra(TO_PATH));
		// nothing is downloading: the service is out of the foreground
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedDownloadsEndInError() throws Exception {
		String host = server();
		// Both end in ERROR: the page answers 200 but with an HTML content type, and the other
		// answers 404.
		download(host + "/page.mp3");
		download(host + "/gone.mp3");
		assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
		assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(host + "/page.mp3").status);
		assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(host + "/gone.mp3").status);
		assertFalse(service.isCached(host + "/gone.mp3"));
		// No file is left at the path the page would have been given.
		assertFalse(new File(service.cacheMap.createPath(host + "/page.mp3")).exists());

		// An empty address is refused at once: download returns false and starts no service.
		assertFalse(service.download("", false, false, null));
		assertTrue(runStartedServices().isEmpty());
	}

	@Test
	public void deletesACachedFile() throws Exception {
		String key = server() + "/song.mp3";
		download(key);
		final String path = service.getFilePath(key);
		assertTrue(service.deleteFile(key));
		// DELETED arrives after deleteFile returns, so the test waits for the second broadcast.
		waitFor(() -> broadcasts.size() == 2);
		assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), actions(broadcasts));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(key));
		// After deletion, getItem reports READY, as it does for a key never seen.
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(key).status);
	}

	@Test
	public void savedMapLoadsIntoANewService() throws Exception {
		// Switching to cache1 starts a load that finds no file, which gives the first ERROR; the
		// SAVE_CACHE then writes the map.
		service.switchToFile("cache1", true);
		service.setStatus("http://h/a.mp3", CacheItem.ItemStatus.DOWNLOADED);
		service.setCached("http://h/a.mp3", true);
		service.onStartCommand(new Intent("com.Valroro.lasthits.AudioCache.action.SAVE_CACHE"), 0, 1);
		runStartedServices();
		assertEquals(Arrays.asList("ERROR", "SAVED"), actions(broadcasts));

		// a new process: the first service and its registry are gone
		controller.destroy();
		// Clearing the registry entry makes the new service read cache1 from its file instead of
		// reusing the map in memory.
		AudioCacheService.registerMap("cache1", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.switchToFile("cache1", true);
		runStartedServices();
		assertEquals("LOADED", actions(broadcasts).get(broadcasts.size() - 1));
		assertTrue(fresh.isCached("http://h/a.mp3"));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, fresh.getItem("http://h/a.mp3").status);

		// For a missing file, the loader broadcasts FILE_NOT_FOUND with the name, and the cache
		// then broadcasts ERROR.
		List<Intent> notFound = listen("com.Valroro.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		fresh.switchToFile("cache2", true);
		runStartedServices();
		assertEquals("cache2", notFound.get(0).getStringExtra("com.Valroro.lasthits.extra.FILENAME"));
		assertEquals("ERROR", actions(broadcasts).get(broadcasts.size() - 1));
	}

	@Test
	public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
		service.switchToFile("cache1", true);
		runStartedServices();
		service.setCached("http://h/a.mp3", true);
		service.onStartCommand(new Intent("com.Valroro.lasthits.AudioCache.action.SAVE_CACHE"), 0, 1);
		// The LOAD_CACHE started right after SAVE_CACHE is held back: only the saver's intent is
		// queued until the saver has run.
		service.onStartCommand(new Intent("com.Valroro.lasthits.AudioCache.action.LOAD_CACHE"), 0, 1);
		Intent saver = shadowOf(app).getNextStartedService();
		assertNull(shadowOf(app).peekNextStartedService());
		handle(saver);
		runStartedServices();
		// The first ERROR comes from the load that switchToFile started, which finds no file
		// cache1.
		assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED"), actions(broadcasts));
		assertTrue(service.isCached("http://h/a.mp3"));
	}

	@Test
	public void mergeAndDeleteLoadJoinsTheMaps() throws Exception {
		// A second map, written to file other, holds x, while the service's map, main, holds y.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setCached("http://h/x.mp3", true);
		other.write(app, "other");
		service.switchToFile("main", true);
		service.setCached("http://h/y.mp3", true);
		runStartedServices();

		// A load of other with MERGE_AND_DELETE adds its entries to the current map and keeps the
		// same map registered under main. The file other is deleted afterwards, and the test waits
		// for that.
		handle(new Intent(app, AudioCacheLoader.class).putExtra("com.Valroro.lasthits.extra.FILENAME", "other")
				.putExtra("com.Valroro.lasthits.extra.MERGE_AND_DELETE", true));
		assertTrue(service.isCached("http://h/x.mp3") && service.isCached("http://h/y.mp3"));
		assertEquals(service.cacheMap, AudioCacheService.getCacheMap("main"));
		waitFor(() -> !app.getFileStreamPath("other").exists());
		assertFalse(app.getFileStreamPath("other").exists());
	}

	@Test
	public void downloadForAnotherFileIsRecordedThere() throws Exception {
		String key = server() + "/song.mp3";
		// The download is requested while other is current, and the cache switches to main before
		// the download runs.
		service.switchToFile("other", false);
		service.onStartCommand(new Intent("com.Valroro.lasthits.AudioCache.action.DOWNLOAD")
				.putExtra(FROM_URI, key), 0, 1);
		service.switchToFile("main", false);
		List<Intent> updated = listen("com.Valroro.lasthits.AudioCacheUpdater.broadcast.SAVED");
		runStartedServices();

		// AudioCacheUpdater reports the key it recorded in the other file.
		assertEquals(key, updated.get(0).getStringExtra("com.Valroro.lasthits.extra.KEY"));
		// the loader finds no file "main" yet; the last download done saves the current map
		assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "SAVED"), actions(broadcasts));
		// The current map, main, does not track the key; reading file other shows the key cached
		// at the downloaded path.
		assertFalse(service.isTracked(key));
		AudioCacheMap recorded = new AudioCacheMap(null);
		recorded.read(app, "other");
		assertTrue(recorded.isCached(key));
		assertEquals(broadcasts.get(1).getStringExtra(TO_PATH), recorded.getPath(key));
	}

	@Test
	public void boundClientsUseTheCache() {
		// The binder hands back the service itself, used here through the AudioCache interface.
		@SuppressWarnings("unchecked")
		AudioCache cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertFalse(cache.isTracked("k"));
		assertEquals(CacheItem.ItemStatus.READY, cache.getItem("k").status);
		cache.setStatus("k", CacheItem.ItemStatus.QUEUED);
		cache.setCached("k", true);
		cache.setProgress("k", 42);
		assertTrue(cache.isTracked("k") && cache.isCached("k"));
		assertEquals(42, cache.getItem("k").progress);
		// The test idles the main looper before it reads the STATUS_CHANGE broadcasts that carry
		// the key and its status.
		idle();
		assertEquals("k", statusChanges.get(0).getStringExtra("com.Valroro.lasthits.extra.FILE"));
		assertEquals("QUEUED", statusChanges.get(0).getStringExtra("com.Valroro.lasthits.extra.STATUS"));
	}
}
