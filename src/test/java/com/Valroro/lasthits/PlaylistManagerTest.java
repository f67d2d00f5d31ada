/*
 * Robolectric tests that drive the playlist manager service with intents and check three results:
 * the broadcasts it sends, the status it keeps in shared preferences, and the playlist it holds in
 * static state. Requests go through the base class's handle helper. The recorded broadcast actions
 * are then checked in order through actions(broadcasts), and the newest one's extras through
 * last(). Save and expand act on the current playlist, so tests set it with the static setter
 * first.
 */
package com.Valroro.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class PlaylistManagerTest extends AndroidTest {
	/**
	 * Broadcast actions are this prefix followed by a name such as PLAYLIST_LOADED.
	 */
	private static final String PREFIX = Audio539995_PlaylistManager.BROADCAST_ACTION_PREFIX;
	private static final String STATUS = Audio539995_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Assertions read this list by index, so every broadcast earlier in the same test shifts the
	 * positions checked later.
	 */
	private final List<Intent> broadcasts = listen(PREFIX + "PLAYLIST_LOADED",
			PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED",
			PREFIX + "ERROR");

	/**
	 * Builds an explicit intent whose action is the manager's prefix plus "action." and the given
	 * verb. The filename may be empty or null to reach the error paths.
	 */
	private Intent intent(String action, String filename) {
		return new Intent(Audio539995_PlaylistManager.getActionPrefix() + "action." + action, null,
				app, Audio539995_PlaylistManager.class)
				.putExtra(Audio539995_PlaylistManager.EXTRA_FILENAME, filename);
	}

	/**
	 * Throws if nothing has been broadcast yet, because the index would be -1.
	 */
	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * Two items with different track types, so a load can be checked field by field against what
	 * was saved.
	 */
	private static Playlist playlist() {
		Playlist playlist = new Playlist("id1", "name1");
		playlist.title = "Title";
		playlist.author = "Author";
		playlist.description = "Description";
		playlist.artwork = "art.png";
		playlist.items.add(new AudioItem("http://h/a.mp3", "A", "first", "audio"));
		playlist.items.add(new AudioItem("http://h/b.m3u", "B", "second", "stream"));
		return playlist;
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception {
		Audio539995_PlaylistManager.setCurrentPlaylist(playlist());
		handle(intent("SAVE", "pl"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions(broadcasts));
		assertEquals(PlaylistStatus.SAVED, Audio539995_PlaylistManager.readStatus(app));

		// Clearing the held playlist makes sure the fields checked below come from the saved file,
		// not from the object still in memory.
		Audio539995_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio539995_PlaylistManager.createLoadIntent(app, "pl"));
		assertEquals("PLAYLIST_LOADED", actions(broadcasts).get(1));
		assertEquals("pl", last().getStringExtra(Audio539995_PlaylistManager.EXTRA_FILENAME));
		assertEquals("id1", last().getStringExtra(Audio539995_PlaylistManager.EXTRA_PLAYLIST_ID));
		// A successful load moves the status from SAVED to FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio539995_PlaylistManager.readStatus(app));
		Playlist loaded = Audio539995_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("id1", "name1", "Title", "Author", "Description", "art.png"),
				Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.author, loaded.description, loaded.artwork));
		assertEquals(2, loaded.items.size());
		AudioItem item = loaded.items.get(1);
		assertEquals(Arrays.asList("http://h/b.m3u", "B", "second", "stream"),
				Arrays.asList(item.file, item.title, item.description, item.trackType));
	}

	@Test
	public void loadErrors() throws Exception {
		// A file that was never written gives PLAYLIST_NOT_LOADED with status NOT_FOUND, not
		// ERROR.
		handle(Audio539995_PlaylistManager.createLoadIntent(app, "missing"));
		assertEquals("PLAYLIST_NOT_LOADED", actions(broadcasts).get(0));
		assertEquals("NOT_FOUND", last().getStringExtra(STATUS));

		Audio539995_PlaylistManager.setCurrentPlaylist(playlist());
		handle(intent("SAVE", "old"));
		// Sleeping 20 ms makes the file older than the 10 ms maximum age passed below, so the load
		// reports STALE.
		Thread.sleep(20);
		handle(intent("LOAD", "old").putExtra(
				Audio539995_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", last().getStringExtra(STATUS));

		try (OutputStream out = app.openFileOutput("junk", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		handle(intent("LOAD", "junk"));
		// Index 3 follows NOT_FOUND, SAVED and the stale not-loaded broadcast; a file that does
		// not parse is also reported as not loaded.
		assertEquals("PLAYLIST_NOT_LOADED", actions(broadcasts).get(3));

		// An empty filename ends in ERROR with ERROR_LOADING rather than a not-loaded broadcast.
		handle(intent("LOAD", ""));
		assertEquals("ERROR", actions(broadcasts).get(4));
		assertEquals("ERROR_LOADING", last().getStringExtra(STATUS));
	}

	@Test
	public void expandsFromArraysAndSaves() throws Exception {
		// Expanding keeps the base playlist's id and fills its items from four parallel resource
		// arrays. It then saves to "pl", which gives two broadcasts.
		Audio539995_PlaylistManager.setCurrentPlaylist(new Playlist("base", "Base"));
		handle(Audio539995_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
				R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, "pl"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
		assertEquals(PlaylistStatus.SAVED, Audio539995_PlaylistManager.readStatus(app));
		Playlist expanded = Audio539995_PlaylistManager.getCurrentPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals("base", expanded.id);
		// One item per title. The last item is checked against the same index in each array.
		assertEquals(titles.length, expanded.items.size());
		AudioItem item = expanded.items.get(titles.length - 1);
		assertEquals(titles[titles.length - 1], item.title);
		assertEquals(app.getResources().getStringArray(R.array.playlist_descriptions)[titles.length - 1],
				item.description);
		assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[titles.length - 1],
				item.trackType);
		assertTrue(app.getFileStreamPath("pl").exists());
	}

	@Test
	public void expandAndSaveErrors() throws Exception {
		// No playlist is set in this test, so both expand and save fail with ERROR.
		handle(intent("EXPAND", "pl"));
		assertEquals("ERROR_EXPANDING", last().getStringExtra(STATUS));
		handle(intent("SAVE", "pl"));
		assertEquals("ERROR_SAVING", last().getStringExtra(STATUS));
		Audio539995_PlaylistManager.setCurrentPlaylist(playlist());
		handle(intent("SAVE", ""));
		assertEquals("ERROR_SAVING", last().getStringExtra(STATUS));
		assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), actions(broadcasts));
		// None of the failed requests left a file behind.
		assertFalse(app.getFileStreamPath("pl").exists());
	}

	@Test
	public void cancelStopsLaterRequests() throws Exception {
		// A single service instance is built, so the cancel sent through onStartCommand affects
		// the requests then handled directly.
		Audio539995_PlaylistManager manager =
				Robolectric.buildService(Audio539995_PlaylistManager.class).create().get();
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		Audio539995_PlaylistManager.setCurrentPlaylist(playlist());
		manager.onHandleIntent(intent("SAVE", "pl"));
		manager.onHandleIntent(Audio539995_PlaylistManager.createLoadIntent(app, "pl"));
		// The save still succeeds, but the load after the cancel stops with CANCELLED_LOADING.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio539995_PlaylistManager.readStatus(app));
		manager.onHandleIntent(Audio539995_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
				R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, "pl"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio539995_PlaylistManager.readStatus(app));
		idle();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), actions(broadcasts));
		// The cancelled load and expand left the fixture's two items in place.
		assertEquals(2, Audio539995_PlaylistManager.getCurrentPlaylist().items.size());
	}

	@Test
	public void statusIsReadBack() {
		assertEquals(PlaylistStatus.UNKNOWN, Audio539995_PlaylistManager.readStatus(app));
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// Writes the enum name under key STATUS in the manager's preferences file. commit is
			// synchronous, so readStatus sees the value immediately.
			app.getSharedPreferences("com.Valroro.lasthits.Audio539995.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", status.name()).commit();
			assertEquals(status, Audio539995_PlaylistManager.readStatus(app));
			// Each predicate must be true only for the statuses named here.
			assertEquals(status == PlaylistStatus.EXPANDING, Audio539995_PlaylistManager.isExpanding(app));
			assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
					Audio539995_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
					Audio539995_PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
