/*
 * Reports a failed track-info lookup: run() removes dialog 3 from the activity and shows the
 * unable_to_get_track_info text as a long toast. Both are UI calls, so it must run on the main
 * thread.
 */
package com.ixlerel.dev17601.app613926;

import android.widget.Toast;

final class Audioplayer_1582966476_9f6287a80d_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1582966476_9f6287a80d activity;
	
	Audioplayer_1582966476_9f6287a80d_TrackInfoErrorRunnable(Audioplayer_1582966476_9f6287a80d activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed. The existing track info fields and showingTrackInfo are left
		// as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
