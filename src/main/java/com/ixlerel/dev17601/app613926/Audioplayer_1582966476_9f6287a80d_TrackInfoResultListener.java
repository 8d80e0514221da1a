/*
 * Receives a TrackMetadata result for one AudioItem and fills the activity's track-info fields
 * from it. The title and description always come from the item, and artist, album and year come
 * from the metadata. The metadata's own title is never used. Afterwards it refreshes the fields,
 * sets showingTrackInfo, prepares dialog 2 and shows it.
 */
package com.ixlerel.dev17601.app613926;

final class Audioplayer_1582966476_9f6287a80d_TrackInfoResultListener implements TrackInfoListener {
	final Audioplayer_1582966476_9f6287a80d activity;
	final AudioItem item;
	
	Audioplayer_1582966476_9f6287a80d_TrackInfoResultListener(Audioplayer_1582966476_9f6287a80d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audioplayer_1582966476_9f6287a80d.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings rather than keeping
		// values from an earlier track.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This listener has no stream info to draw on, so the shoutcast field is always blank
		// here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audioplayer_1582966476_9f6287a80d.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		// Unlike the fallback runnable's path, the dialog is prepared after the fields are set.
		Audioplayer_1582966476_9f6287a80d.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
