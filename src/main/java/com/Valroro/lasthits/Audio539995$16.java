package com.Valroro.lasthits;

/**
 * Forwards the playlist result to the outer activity.
 */
final class Audio539995$16 implements PlaylistRequest.PlaylistListener {
	final com.Valroro.lasthits.Audio539995 this$0;
	final AudioItem val$audioItem;
	
	Audio539995$16(com.Valroro.lasthits.Audio539995 audio539995, AudioItem audioitem) {
		this$0 = audio539995;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(PlaylistResult playlistresult) {
		com.Valroro.lasthits.Audio539995.access$3300(this$0, val$audioItem, playlistresult);
	}

	@Override
	public final void onMessage(String s, int i) {
		// Codes -1 and -3 fall through to store the message as lastErrorMessage. -2 and any other
		// code drop it.
		switch(i) {
		case -3:
		case -1:
			this$0.lastErrorMessage = s;
		case -2:
		default:
			return;
		}
	}
}
