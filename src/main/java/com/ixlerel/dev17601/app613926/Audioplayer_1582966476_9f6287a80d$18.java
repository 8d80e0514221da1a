package com.ixlerel.dev17601.app613926;

final class Audioplayer_1582966476_9f6287a80d$18 implements Runnable {
	final /* synthetic */ Audioplayer_1582966476_9f6287a80d this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1582966476_9f6287a80d$18(Audioplayer_1582966476_9f6287a80d audioplayer_1582966476_9f6287a80d, AudioItem audioitem) {
		this.this$0 = audioplayer_1582966476_9f6287a80d;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// This path takes no metadata, so only title and description are filled and every other
		// field is blanked.
		this.this$0.removeDialog(3);
		Audioplayer_1582966476_9f6287a80d.clearTrackInfoState(this.this$0);
		// Here prepareTrackInfoDialog runs before the fields are filled, and
		// refreshTrackInfoFields runs after them.
		Audioplayer_1582966476_9f6287a80d.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audioplayer_1582966476_9f6287a80d.refreshTrackInfoFields(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
