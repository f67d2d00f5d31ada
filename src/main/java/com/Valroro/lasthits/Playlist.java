package com.Valroro.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with the details of the list itself. PlaylistLoader reads and writes it in
 * internal storage; PlaylistExpander builds it from string-array resources.
 */
public class Playlist {

	/**
	 * Marks a file written by PlaylistLoader.write
	 */
	private static final int FILE_MAGIC = 0x504c5331;

	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String artwork;
	public final List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * The base playlist, with no items yet, that is handed to the manager before expanding.
	 */
	public Playlist(final String id, final String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Takes what the loader read.
	 */
	Playlist(final PlaylistLoader loader, final Context context, final byte flags) {
		this(loader.read.id, loader.read.name);
		title = loader.read.title;
		author = loader.read.author;
		description = loader.read.description;
		artwork = loader.read.artwork;
		items.addAll(loader.read.items);
	}

	private static void writeString(final DataOutputStream writer, final String value)
			throws IOException {
		writer.writeUTF((value != null) ? value : "");
	}

	/**
	 * Reads a playlist file from internal storage, or writes one. Both directions use the same
	 * format: a marker, the time of writing, the playlist's details, then its items.
	 */
	public static class PlaylistLoader {

		enum LoaderState {
			READING,
			WRITING,
			COMPLETED,
			FAILED,
			CANCELLED
		}

		volatile LoaderState state;
		long timestamp;
		private Playlist read;
		private final Playlist playlist;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return (state == LoaderState.CANCELLED);
		}

		/**
		 * Stops early when state is set to CANCELLED while reading. A file that is not a playlist
		 * leaves the state FAILED.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(final Context context, final String filename) throws IOException {
			state = LoaderState.READING;
			final DataInputStream reader = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)));
			try {
				if (reader.readInt() != FILE_MAGIC) {
					state = LoaderState.FAILED;
					return;
				}
				timestamp = reader.readLong();
				final Playlist playlist = new Playlist(reader.readUTF(), reader.readUTF());
				playlist.title = reader.readUTF();
				playlist.author = reader.readUTF();
				playlist.description = reader.readUTF();
				playlist.artwork = reader.readUTF();
				final int count = reader.readInt();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return;
					}
					playlist.items.add(new AudioItem(
							reader.readUTF(), reader.readUTF(), reader.readUTF(), reader.readUTF()));
				}
				read = playlist;
				if (state == LoaderState.READING) {
					state = LoaderState.COMPLETED;
				}
			} catch (EOFException e) {
				state = LoaderState.FAILED;
			} finally {
				reader.close();
			}
		}

		/**
		 * Writes the playlist with the time of writing as its timestamp.
		 */
		void write(final DataOutputStream writer) throws IOException {
			timestamp = System.currentTimeMillis();
			writer.writeInt(FILE_MAGIC);
			writer.writeLong(timestamp);
			writeString(writer, playlist.id);
			writeString(writer, playlist.name);
			writeString(writer, playlist.title);
			writeString(writer, playlist.author);
			writeString(writer, playlist.description);
			writeString(writer, playlist.artwork);
			writer.writeInt(playlist.items.size());
			for (final AudioItem item : playlist.items) {
				writeString(writer, item.file);
				writeString(writer, item.title);
				writeString(writer, item.description);
				writeString(writer, item.trackType);
			}
		}
	}

	/**
	 * Builds a new playlist, one item per file, from the arrays of a base playlist's tracks.
	 */
	public static class PlaylistExpander {

		enum ExpanderState {
			PENDING,
			RUNNING,
			COMPLETED,
			CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		String title;
		String author;
		String description;
		String artwork;
		private final String id;
		private final String name;
		private Playlist playlist;

		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return (state == ExpanderState.CANCELLED);
		}

		/**
		 * The four arrays are of equal length: entry i of each describes the i-th file.
		 */
		PlaylistExpander expand(
				final String[] files,
				final String[] titles,
				final String[] descriptions,
				final String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			final Playlist expanded = new Playlist(id, name);
			expanded.title = title;
			expanded.author = author;
			expanded.description = description;
			expanded.artwork = artwork;
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				expanded.items.add(
						new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			playlist = expanded;
			state = ExpanderState.COMPLETED;
			return this;
		}

		/**
		 * @return the new playlist, or null when expanding was cancelled
		 */
		Playlist getPlaylist() {
			return isCancelled() ? null : playlist;
		}
	}
}
