package com.Valroro.lasthits;

import java.util.List;

/**
 * The addresses that a playlist request resolved, in playlist order. Empty when none could be had.
 */
final class PlaylistResult {
	final List<String> uris;

	PlaylistResult(final List<String> uris) {
		this.uris = uris;
	}
}
