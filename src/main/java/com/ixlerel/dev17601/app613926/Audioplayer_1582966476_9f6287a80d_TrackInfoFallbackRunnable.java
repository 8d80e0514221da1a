/*
 * Shows track info for one item when no tag data is available. run() drops dialog 3 and resets the
 * activity's track-info state through its static helpers. It then copies the item's title and
 * description into the activity's fields, blanks the rest, marks info as showing and opens dialog
 * 2. The item and activity are fixed at construction, so one instance serves one lookup.
 */
package com.ixlerel.dev17601.app613926;

final class Audioplayer_1582966476_9f6287a80d_TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1582966476_9f6287a80d activity;
	final AudioItem item;

	Audioplayer_1582966476_9f6287a80d_TrackInfoFallbackRunnable(Audioplayer_1582966476_9f6287a80d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path takes no metadata, so only title and description are filled and every other
		// field is blanked.
		activity.removeDialog(3);
		Audioplayer_1582966476_9f6287a80d.clearTrackInfoState(activity);
		// Here prepareTrackInfoDialog runs before the fields are filled, and
		// refreshTrackInfoFields runs after them.
		Audioplayer_1582966476_9f6287a80d.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audioplayer_1582966476_9f6287a80d.refreshTrackInfoFields(activity);
		// The flag is set before showDialog(2), so any dialog callback that showDialog runs
		// already sees it as true.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
