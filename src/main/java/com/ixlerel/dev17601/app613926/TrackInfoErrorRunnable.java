/*
 * Handles the failure path of a track-info request: it closes dialog 3 and shows a long toast
 * saying track info could not be fetched.
 */
package com.ixlerel.dev17601.app613926;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1582965906_57bccf5380 activity;

	TrackInfoErrorRunnable(Audioplayer_1582965906_57bccf5380 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
