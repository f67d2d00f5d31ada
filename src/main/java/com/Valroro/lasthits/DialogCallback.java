package com.Valroro.lasthits;

/**
 * Receives the track info that was read for the info dialog.
 */
interface DialogCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
