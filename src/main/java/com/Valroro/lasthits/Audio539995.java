package com.Valroro.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list of tracks. A tap downloads the track into the audio cache, a long tap shows its info.
 */
public class Audio539995 extends Activity {

	private static final String PLAYLIST_FILENAME = "playlist";
	private static final String PLAYLIST_ID = "lasthits";
	private static final String PLAYLIST_NAME = "Last Hits";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache";

	/**
	 * How long the track info may take before dialog 2 shows what the item itself holds
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

	String lastErrorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;
	boolean trackInfoShown;

	private final List<AudioItem> audioItems = new ArrayList<AudioItem>();
	private ArrayAdapter<String> trackTitles;
	private final Handler handler = new Handler();
	private AudioCacheService audioCache;
	private PlaylistRequest playlistRequest;
	private Runnable trackInfoTimeout;
	private TrackInfoReader trackInfoReader;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ((Audio539995_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
				// no playlist file yet: expand the base playlist from the arrays and save it
				Audio539995_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, PLAYLIST_NAME));
				startService(Audio539995_PlaylistManager.createExpandIntent(Audio539995.this,
						R.array.playlist_files, R.array.playlist_titles,
						R.array.playlist_descriptions, R.array.playlist_track_types,
						PLAYLIST_FILENAME));
			} else {
				showPlaylist(Audio539995_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
			audioCache.switchToFile(AUDIO_CACHE_FILENAME, true);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio539995);

		trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView tracks = findViewById(R.id.tracks);
		tracks.setAdapter(trackTitles);
		tracks.setOnItemClickListener((parent, view, position, id) -> {
			final AudioItem item = audioItems.get(position);
			playlistRequest = new PlaylistRequest(item, new PlaylistRequestListener(item));
			playlistRequest.start();
		});
		tracks.setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(audioItems.get(position));
			return true;
		});

		final IntentFilter filter = new IntentFilter(
				Audio539995_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
		filter.addAction(Audio539995_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
		filter.addAction(Audio539995_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);

		final Playlist playlist = Audio539995_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			showPlaylist(playlist);
		} else {
			startService(Audio539995_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	protected void onDestroy() {
		if (playlistRequest != null) {
			playlistRequest.cancel();
		}
		removeTrackInfoTimeout();
		dropTrackInfoReader();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	private void showPlaylist(final Playlist playlist) {
		audioItems.clear();
		trackTitles.clear();
		if (playlist != null) {
			for (final AudioItem item : playlist.items) {
				audioItems.add(item);
				trackTitles.add(item.title);
			}
		}
	}

	/**
	 * Dialog 3 shows while the metadata is read off the main thread: from the cached file when the
	 * cache holds the track, else from its address. TrackInfoCallback takes the answer,
	 * TrackInfoTimeout the timeout.
	 */
	private void showTrackInfo(final AudioItem item) {
		removeTrackInfoTimeout();
		dropTrackInfoReader();
		showDialog(3);
		trackInfoTimeout = new TrackInfoTimeout(item);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		final String source = ((audioCache != null) && audioCache.isCached(item.file))
				? audioCache.getFilePath(item.file)
				: item.file;
		trackInfoReader = new TrackInfoReader(new TrackInfoCallback(item));
		trackInfoReader.execute(source);
	}

	/**
	 * Reads artist, album and genre. A read that fails cancels the timeout and runs TrackInfoError;
	 * an answer that comes once the read was dropped (dropTrackInfoReader) is ignored.
	 */
	private final class TrackInfoReader extends AsyncTask<String, Void, TrackInfo> {
		private final DialogCallback callback;
		private boolean failed;

		TrackInfoReader(final DialogCallback callback) {
			this.callback = callback;
		}

		@Override
		protected TrackInfo doInBackground(final String... sources) {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				if (sources[0].startsWith("http://") || sources[0].startsWith("https://")) {
					retriever.setDataSource(sources[0], new HashMap<String, String>());
				} else {
					retriever.setDataSource(sources[0]);
				}
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				if ((artist == null) && (album == null) && (genre == null)) {
					return null;
				}
				return new TrackInfo(artist, album, genre);
			} catch (RuntimeException e) {
				failed = true;
				return null;
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					// nothing left to release
				}
			}
		}

		@Override
		protected void onPostExecute(final TrackInfo trackInfo) {
			if (trackInfoReader != this) {
				return;
			}
			if (failed) {
				removeTrackInfoTimeout();
				dropTrackInfoReader();
				new TrackInfoError().run();
			} else {
				callback.onTrackInfo(trackInfo);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			// the track info: title, then the fields that are not empty
			final StringBuilder message = new StringBuilder();
			for (final String field : new String[] {
					trackArtist, trackAlbum, trackGenre, trackComment, trackDescription }) {
				if (!TextUtils.isEmpty(field)) {
					message.append((message.length() > 0) ? "\n" : "").append(field);
				}
			}
			return new AlertDialog.Builder(this)
					.setTitle(trackTitle)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == 3) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Starts the download of the first address that the item resolved to, or shows why there is
	 * none.
	 */
	private void startDownload(final AudioItem audioItem, final PlaylistResult playlistResult) {
		if (playlistResult.uris.isEmpty()) {
			Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent("com.Valroro.lasthits.AudioCache.action.DOWNLOAD",
				null, this, AudioCacheService.class);
		intent.putExtra("com.Valroro.lasthits.extra.FROM_URI", playlistResult.uris.get(0));
		startService(intent);
	}

	/**
	 * Makes dialog 2 show the new track fields: it is made anew the next time it shows.
	 */
	private void resetTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Removes the pending track info timeout.
	 */
	private void removeTrackInfoTimeout() {
		if (trackInfoTimeout != null) {
			handler.removeCallbacks(trackInfoTimeout);
			trackInfoTimeout = null;
		}
	}

	/**
	 * Drops the pending track info read, so that a late answer is ignored.
	 */
	private void dropTrackInfoReader() {
		trackInfoReader = null;
	}

	/**
	 * Forwards the playlist result to the activity.
	 */
	private final class PlaylistRequestListener implements PlaylistRequest.PlaylistListener {
		private final AudioItem audioItem;

		PlaylistRequestListener(final AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public final void onResult(PlaylistResult playlistResult) {
			startDownload(audioItem, playlistResult);
		}

		@Override
		public final void onMessage(String message, int code) {
			// Codes -1 and -3 fall through to store the message as lastErrorMessage. -2 and any other
			// code drop it.
			switch(code) {
			case -3:
			case -1:
				lastErrorMessage = message;
			case -2:
			default:
				return;
			}
		}
	}

	/**
	 * Replaces dialog 3 with dialog 2 once track info arrives.
	 */
	private final class TrackInfoCallback implements DialogCallback {
		private final AudioItem audioItem;

		TrackInfoCallback(final AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			removeDialog(3);
			removeTrackInfoTimeout();
			// Title and description always come from the audio item. Only artist, album and genre come
			// from trackInfo.
			trackTitle = audioItem.title;
			if(trackInfo != null) {
				trackArtist = trackInfo.artist;
				trackAlbum = trackInfo.album;
				trackGenre = trackInfo.genre;
			} else {
				trackArtist = "";
				trackAlbum = "";
				trackGenre = "";
			}
			trackComment = "";
			trackDescription = audioItem.description;
			resetTrackInfoDialog();
			trackInfoShown = true;
			dropTrackInfoReader();
			showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
	 * all left empty.
	 */
	private final class TrackInfoTimeout implements Runnable {
		private final AudioItem audioItem;

		TrackInfoTimeout(final AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			removeDialog(3);
			removeTrackInfoTimeout();
			dropTrackInfoReader();
			trackTitle = audioItem.title;
			trackArtist = "";
			trackAlbum = "";
			trackGenre = "";
			trackComment = "";
			trackDescription = audioItem.description;
			resetTrackInfoDialog();
			trackInfoShown = true;
			showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports that track info could not be fetched.
	 */
	private final class TrackInfoError implements Runnable {
		@Override
		public final void run() {
			removeDialog(3);
			Toast.makeText(Audio539995.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
