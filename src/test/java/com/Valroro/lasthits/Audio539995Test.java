/*
 * Drives the Audio539995 activity under Robolectric, against a real AudioCacheService instance and
 * an HTTP server on loopback. start registers the cache service's binder with the shadow
 * application before the activity is built, then returns the titles in the tracks ListView.
 * playlist sets the manager's current playlist. The tests cover listing and saving the default
 * playlist, and taps on .m3u, .pls and plain addresses that end in a download intent or an error
 * toast. They also cover long taps that show the track-info dialog, including when the lookup is
 * held back or fails.
 */
package com.Valroro.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Audio539995Test extends AndroidTest {
	private final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	private Audio539995 activity;
	private ListView tracks;

	/** Launches the activity, bound to the cache service, and returns the titles it lists. */
	private List<String> start() {
		// This must come before the activity is built, so that the activity's bindService receives
		// this cache's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		activity = Robolectric.buildActivity(Audio539995.class).setup().get();
		tracks = activity.findViewById(R.id.tracks);
		idle();
		return titles();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
			titles.add((String) tracks.getAdapter().getItem(i));
		}
		return titles;
	}

	/**
	 * Each file becomes one item with a derived title and description; the test expects the
	 * activity to list these instead of the default playlist.
	 */
	private void playlist(String... files) {
		Playlist playlist = new Playlist("test", "Test");
		for (String file : files) {
			playlist.items.add(new AudioItem(file, "Title of " + file, "About " + file, "audio"));
		}
		Audio539995_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** Taps the track and returns the address whose download it started, or null. */
	private String tap(int position) throws Exception {
		// Clearing first means that any started service found afterwards comes from this tap.
		shadowOf(app).clearStartedServices();
		int toasts = ShadowToast.shownToastCount();
		tracks.performItemClick(null, position, 0);
		// A tap ends either in a started download or in a new error toast, after the playlist
		// fetch on its background thread; the toast count taken before the tap tells a new toast
		// from an old one.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null || ShadowToast.shownToastCount() > toasts);
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return null;
		}
		assertEquals("com.Valroro.lasthits.AudioCache.action.DOWNLOAD", intent.getAction());
		assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
		// The address comes from the FROM_URI extra; for a playlist track it is the first address
		// the playlist holds.
		return intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI");
	}

	private void longTap(int position) {
		tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, 0);
		// Dialog 3, a ProgressDialog, stands while the track's info is being looked up.
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
	}

	/** Title and message of dialog 2, once it has taken the place of dialog 3. */
	private String[] shownInfo() {
		// Dialog 3 must have been removed before dialog 2 counts as shown.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
		return new String[] { shadowOf(dialog).getTitle().toString(), shadowOf(dialog).getMessage().toString() };
	}

	@Test
	public void startListsTheTracksOfItsPlaylist() throws Exception {
		// With no current playlist, the first start lists nothing and switches the cache to file
		// audio_cache; the tracks appear only after the started services have run.
		assertTrue(start().isEmpty());
		assertEquals("audio_cache", cache.currentFile);
		runStartedServices();
		List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
		assertEquals(expected, titles());
		// The expanded playlist was saved to internal storage under the name playlist.
		assertTrue(app.getFileStreamPath("playlist").exists());

		// the next start loads the saved file
		Audio539995_PlaylistManager.setCurrentPlaylist(null);
		start();
		runStartedServices();
		assertEquals(expected, titles());
		// Loading the just-saved file leaves the stored status FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio539995_PlaylistManager.readStatus(app));
	}

	@Test
	public void tapDownloadsTheFirstAddress() throws Exception {
		// The m3u body has a header, a blank line and an #EXTINF line before its two addresses,
		// which read all skips. The pls body's Title1 and NumberOfEntries lines are skipped too,
		// leaving File1.
		String host = serve(new Object[] { "/list.m3u", 200, "audio/x-mpegurl",
						"#EXTM3U\n\n#EXTINF:-1,One\nhttp://a.example/one.mp3\nhttp://a.example/two.mp3\n" },
				new Object[] { "/list.pls", 200, "audio/x-scpls",
						"[playlist]\nFile1=http://b.example/one.mp3\nTitle1=One\nNumberOfEntries=1\n" },
				new Object[] { "/empty.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n" },
				new Object[] { "/gone.m3u", 404, "text/plain", "gone" });
		// Track 0 and track 1 are playlists, track 2 a plain address that resolves to itself,
		// track 3 a playlist with no entries, and track 4 one that answers 404.
		playlist(host + "/list.m3u", host + "/list.pls", "http://c.example/song.mp3",
				host + "/empty.m3u", host + "/gone.m3u");
		assertEquals(5, start().size());

		assertEquals("http://a.example/one.mp3", tap(0));
		assertEquals("http://b.example/one.mp3", tap(1));
		assertEquals("http://c.example/song.mp3", tap(2));
		// An empty playlist starts no download, and the empty playlist's name shows in both
		// lastErrorMessage and the toast.
		assertNull(tap(3));
		assertTrue(activity.lastErrorMessage.contains("empty.m3u"));
		assertEquals(activity.lastErrorMessage, ShadowToast.getTextOfLatestToast());
		// A 404 makes HttpURLConnection.getInputStream throw, so the fetch fails and again no
		// download starts.
		assertNull(tap(4));
		assertTrue(activity.lastErrorMessage.contains("gone.m3u"));
		assertEquals(activity.lastErrorMessage, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longTapShowsTheCachedTracksInfo() throws Exception {
		playlist("http://c.example/song.mp3");
		start();
		// Marking the track cached at a path known to ShadowMediaMetadataRetriever lets its
		// metadata be read from the cached file.
		cache.setCached("http://c.example/song.mp3", true);
		cache.cacheMap.setPath("http://c.example/song.mp3", "/cache/song.mp3");
		ShadowMediaMetadataRetriever.addMetadata("/cache/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("/cache/song.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		longTap(0);
		waitFor(() -> activity.trackInfoShown);
		// The message joins artist, genre and the item's description with newlines; the album,
		// absent from the metadata, adds no line.
		assertEquals(Arrays.asList("Title of http://c.example/song.mp3", "Artist\nPop\nAbout http://c.example/song.mp3"),
				Arrays.asList(shownInfo()));
	}

	@Test
	public void trackInfoThatComesTooLateOrFails() throws Exception {
		playlist("http://c.example/slow.mp3", "http://c.example/bad.mp3");
		start();
		// An executor that drops every task means the lookup never runs. After ten seconds of
		// main-looper time, the test expects the dialog to fall back to title and description
		// alone.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		longTap(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("Title of http://c.example/slow.mp3", "About http://c.example/slow.mp3"),
				Arrays.asList(shownInfo()));

		// Restores normal AsyncTask execution, then makes reading bad.mp3 throw.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://c.example/bad.mp3"),
				new IllegalArgumentException("unreadable"));
		// Resetting the flag lets the test see whether a late dialog appears after the failure.
		activity.trackInfoShown = false;
		longTap(1);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(activity.trackInfoShown);
	}
}
