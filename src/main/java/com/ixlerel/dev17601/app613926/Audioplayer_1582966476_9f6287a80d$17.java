package com.ixlerel.dev17601.app613926;

final class Audioplayer_1582966476_9f6287a80d$17 implements TrackInfoListener {
	final /* synthetic */ Audioplayer_1582966476_9f6287a80d this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1582966476_9f6287a80d$17(Audioplayer_1582966476_9f6287a80d audioplayer_1582966476_9f6287a80d, AudioItem audioitem) {
		this.this$0 = audioplayer_1582966476_9f6287a80d;
		this.val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1582966476_9f6287a80d.clearTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// With null metadata, artist, album and year become empty strings rather than keeping
		// values from an earlier track.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audioplayer_1582966476_9f6287a80d.refreshTrackInfoFields(this.this$0);
		this.this$0.showingTrackInfo = true;
		// Unlike the $18 path, the dialog is prepared after the fields are set.
		Audioplayer_1582966476_9f6287a80d.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
