package com.ixlerel.dev17601.app613926;

final class Audioplayer_1582966476_9f6287a80d$16 implements StreamMetadataTask.Callback {
	final /* synthetic */ Audioplayer_1582966476_9f6287a80d this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1582966476_9f6287a80d$16(Audioplayer_1582966476_9f6287a80d audioplayer_1582966476_9f6287a80d, AudioItem audioitem) {
		this.this$0 = audioplayer_1582966476_9f6287a80d;
		this.val$item = audioitem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audioplayer_1582966476_9f6287a80d.showTrackInfo(this.this$0, this.val$item, streamInfo);
	}
	
	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the returned html. Any other error is ignored without
		// feedback.
		if (errorType == -3 || errorType == -1)
			this.this$0.lastBadHtml = html;
	}
}
