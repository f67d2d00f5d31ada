package com.Valroro.lasthits;

/**
 * The playback side's hooks that the playlist manager calls. It keeps the playlist that playback
 * uses. No player is written here.
 */
public class AudioService {

	private static Playlist playlist;

	/**
	 * A playlist that has been loaded replaces the one that playback uses.
	 */
	static synchronized void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The old playlist has been expanded into a new one, so playback lets the old one go.
	 */
	static synchronized void onPlaylistExpanded(final Playlist old) {
		if (playlist == old) {
			playlist = null;
		}
	}
}
