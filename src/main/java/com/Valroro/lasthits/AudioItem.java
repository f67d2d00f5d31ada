package com.Valroro.lasthits;

/**
 * One track of a playlist. The file is its address, which is also the key of the audio cache.
 */
public class AudioItem {
	public final String file;
	public final String title;
	public final String description;
	public final String trackType;

	AudioItem(
			final String file,
			final String title,
			final String description,
			final String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
