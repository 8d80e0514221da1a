/*
 * Connects a StreamMetadataTask to the player activity: results go to showTrackInfo with the item
 * captured here, and a failed fetch stores the stream URL in the activity's lastBadHtml.
 */
package com.ixlerel.dev17601.app613926;

/**
 * Forwards stream info for the item given at construction. Errors with any other status leave
 * lastBadHtml unchanged.
 */
final class TrackInfoMetadataCallback implements StreamMetadataTask.Callback {

	final Audioplayer_1582965906_57bccf5380 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(Audioplayer_1582965906_57bccf5380 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Also receives the empty marker after an error, since the task always follows onError
		// with onStreamInfo.
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int status) {
		// keep the stream's url for the status codes ERROR_FORMAT and ERROR_IO
		if ((status == StreamMetadataTask.ERROR_FORMAT) || (status == StreamMetadataTask.ERROR_IO)) {
			activity.lastBadHtml = url;
		}
	}
}
