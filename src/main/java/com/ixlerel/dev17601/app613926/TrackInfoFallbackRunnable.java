/*
 * Shows track info taken from the audio item alone. It closes dialog 3, resets the activity's
 * fields, fills only title and description with blanks elsewhere, refreshes the views and opens
 * dialog 2.
 */
package com.ixlerel.dev17601.app613926;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audioplayer_1582965906_57bccf5380 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audioplayer_1582965906_57bccf5380 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// show only the item's title and description
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Here prepareTrackInfo runs before the fields are filled; TrackInfoResultListener calls
		// it after updating the views.
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
