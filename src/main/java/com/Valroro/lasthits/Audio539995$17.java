package com.Valroro.lasthits;

/**
 * Replaces dialog 3 with dialog 2 once track info arrives.
 */
final class Audio539995$17 implements DialogCallback {
	final com.Valroro.lasthits.Audio539995 this$0;
	final AudioItem val$audioItem;
	
	Audio539995$17(com.Valroro.lasthits.Audio539995 audio539995, AudioItem audioitem) {
		this$0 = audio539995;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		com.Valroro.lasthits.Audio539995.access$5300(this$0);
		// Title and description always come from the audio item. Only artist, album and genre come
		// from trackinfo.
		this$0.trackTitle = val$audioItem.title;
		if(trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = val$audioItem.description;
		com.Valroro.lasthits.Audio539995.access$5100(this$0);
		this$0.trackInfoShown = true;
		com.Valroro.lasthits.Audio539995.access$5500(this$0);
		this$0.showDialog(2);
	}
}
