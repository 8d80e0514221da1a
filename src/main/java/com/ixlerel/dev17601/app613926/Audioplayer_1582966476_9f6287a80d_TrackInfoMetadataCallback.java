/*
 * Connects a StreamMetadataTask to the activity for one item. A successful result is passed, with
 * the item, to the activity's static showTrackInfo. An error only records the url in lastBadHtml,
 * and only for two error types.
 */
package com.ixlerel.dev17601.app613926;

final class Audioplayer_1582966476_9f6287a80d_TrackInfoMetadataCallback implements StreamMetadataTask.Callback {
	final Audioplayer_1582966476_9f6287a80d activity;
	final AudioItem item;
	
	Audioplayer_1582966476_9f6287a80d_TrackInfoMetadataCallback(Audioplayer_1582966476_9f6287a80d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audioplayer_1582966476_9f6287a80d.showTrackInfo(activity, item, streamInfo);
	}
	
	@Override
	public final void onError(String url, int errorType) {
		// Only error types ERROR_FORMAT and ERROR_IO keep the stream's url. Any other error is
		// ignored without feedback.
		if (errorType == StreamMetadataTask.ERROR_FORMAT || errorType == StreamMetadataTask.ERROR_IO)
			activity.lastBadHtml = url;
	}
}
