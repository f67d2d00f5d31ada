package com.Valroro.lasthits;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Resolves one item into the addresses to fetch. An .m3u or .pls playlist is fetched over
 * HTTP(S) off the main thread and read; any other item resolves to its own file. The listener is
 * called on the main thread, and every request that is not cancelled ends in one onResult.
 */
final class PlaylistRequest {

	interface PlaylistListener {
		void onResult(PlaylistResult playlistResult);

		/**
		 * @param code -1 the fetch failed, -2 the request was cancelled, -3 the playlist holds no
		 * entries
		 */
		void onMessage(String message, int code);
	}

	private final AudioItem audioItem;
	private final PlaylistListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	PlaylistRequest(final AudioItem audioItem, final PlaylistListener listener) {
		this.audioItem = audioItem;
		this.listener = listener;
	}

	void start() {
		final String file = audioItem.file.toLowerCase(Locale.US);
		if (!file.endsWith(".m3u") && !file.endsWith(".pls")) {
			finish(Collections.singletonList(audioItem.file), null, 0);
			return;
		}
		new Thread(() -> {
			List<String> uris = new ArrayList<String>();
			String message = null;
			int code = 0;
			try {
				uris = read(file.endsWith(".pls"));
				if (uris.isEmpty()) {
					message = "No entries in " + audioItem.file;
					code = -3;
				}
			} catch (IOException e) {
				message = "Unable to fetch " + audioItem.file + ": " + e.getMessage();
				code = -1;
			}
			final List<String> result = uris;
			final String resultMessage = message;
			final int resultCode = code;
			handler.post(() -> finish(result, resultMessage, resultCode));
		}).start();
	}

	/**
	 * A request that is cancelled before its result reaches the main thread ends in
	 * onMessage(-2) instead.
	 */
	void cancel() {
		cancelled = true;
	}

	private void finish(final List<String> uris, final String message, final int code) {
		if (cancelled) {
			listener.onMessage("Cancelled " + audioItem.file, -2);
			return;
		}
		if (message != null) {
			listener.onMessage(message, code);
		}
		listener.onResult(new PlaylistResult(uris));
	}

	/**
	 * m3u: each line that is neither blank nor a # comment. pls: the value of each FileN= line.
	 */
	private List<String> read(final boolean pls) throws IOException {
		final HttpURLConnection connection =
				(HttpURLConnection) new URL(audioItem.file).openConnection();
		final List<String> uris = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (pls) {
					if (line.toLowerCase(Locale.US).matches("file\\d+=.*")) {
						uris.add(line.substring(line.indexOf('=') + 1).trim());
					}
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					uris.add(line);
				}
			}
		} finally {
			connection.disconnect();
		}
		return uris;
	}
}
