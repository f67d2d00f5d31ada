package com.Valroro.lasthits;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
 * all left empty.
 */
final class Audio539995$18 implements Runnable {
	final com.Valroro.lasthits.Audio539995 this$0;
	final AudioItem val$audioItem;

	Audio539995$18(com.Valroro.lasthits.Audio539995 audio539995, AudioItem audioitem) {
		this$0 = audio539995;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		com.Valroro.lasthits.Audio539995.access$5300(this$0);
		com.Valroro.lasthits.Audio539995.access$5500(this$0);
		this$0.trackTitle = val$audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$audioItem.description;
		com.Valroro.lasthits.Audio539995.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
