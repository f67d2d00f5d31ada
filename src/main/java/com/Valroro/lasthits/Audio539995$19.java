package com.Valroro.lasthits;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio539995$19 implements Runnable {
	final com.Valroro.lasthits.Audio539995 this$0;

	Audio539995$19(com.Valroro.lasthits.Audio539995 audio539995) {
		this$0 = audio539995;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
