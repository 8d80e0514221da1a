/*
 * Shows the result of a track-info lookup for an audio item. It closes dialog 3 and clears the
 * activity's fields. Title and description come from the item; artist, album and year come from
 * the result, or are blank when it is null. It then refreshes the views and opens dialog 2.
 */
package com.ixlerel.dev17601.app613926;

final class TrackInfoResultListener implements TrackInfoListener {

	final Audioplayer_1582965906_57bccf5380 activity;
	final AudioItem item;

	TrackInfoResultListener(Audioplayer_1582965906_57bccf5380 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// drop the waiting dialog
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			// no metadata results
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blank on this path whether or not metadata was found.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		// show the track info dialog
		activity.showDialog(2);
	}
}
