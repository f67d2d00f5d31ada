package com.Valroro.lasthits;

/**
 * What a track's metadata tells of it. A field is null when the metadata holds none.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(final String artist, final String album, final String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
