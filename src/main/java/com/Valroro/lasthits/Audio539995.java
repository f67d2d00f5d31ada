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
 * Keep fewer than 16 anonymous classes here: Audio539995$16 to $19 are named classes of their own.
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
			playlistRequest = new PlaylistRequest(item, new Audio539995$16(this, item));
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
		access$5300(this);
		access$5500(this);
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
	 * cache holds the track, else from its address. $17 takes the answer, $18 the timeout.
	 */
	private void showTrackInfo(final AudioItem item) {
		access$5300(this);
		access$5500(this);
		showDialog(3);
		trackInfoTimeout = new Audio539995$18(this, item);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		final String source = ((audioCache != null) && audioCache.isCached(item.file))
				? audioCache.getFilePath2(item.file)
				: item.file;
		trackInfoReader = new TrackInfoReader(new Audio539995$17(this, item));
		trackInfoReader.execute(source);
	}

	/**
	 * Reads artist, album and genre. A read that fails cancels the timeout and runs $19; an answer
	 * that comes once the read was dropped (access$5500) is ignored.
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
				access$5300(Audio539995.this);
				access$5500(Audio539995.this);
				new Audio539995$19(Audio539995.this).run();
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
	static void access$3300(final Audio539995 activity, final AudioItem audioItem,
			final PlaylistResult playlistResult) {
		if (playlistResult.uris.isEmpty()) {
			Toast.makeText(activity, activity.lastErrorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent("com.Valroro.lasthits.AudioCache.action.DOWNLOAD",
				null, activity, AudioCacheService.class);
		intent.putExtra("com.Valroro.lasthits.extra.FROM_URI", playlistResult.uris.get(0));
		activity.startService(intent);
	}

	/**
	 * Makes dialog 2 show the new track fields: it is made anew the next time it shows.
	 */
	static void access$5100(final Audio539995 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Removes the pending track info timeout.
	 */
	static void access$5300(final Audio539995 activity) {
		if (activity.trackInfoTimeout != null) {
			activity.handler.removeCallbacks(activity.trackInfoTimeout);
			activity.trackInfoTimeout = null;
		}
	}

	/**
	 * Drops the pending track info read, so that a late answer is ignored.
	 */
	static void access$5500(final Audio539995 activity) {
		activity.trackInfoReader = null;
	}
}
