package com.ixlerel.dev17601.app613926;

import android.widget.Toast;

final class Audioplayer_1582966476_9f6287a80d$19 implements Runnable {
	final /* synthetic */ Audioplayer_1582966476_9f6287a80d this$0;
	
	Audioplayer_1582966476_9f6287a80d$19(Audioplayer_1582966476_9f6287a80d audioplayer_1582966476_9f6287a80d) {
		this.this$0 = audioplayer_1582966476_9f6287a80d;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed. The existing track info fields and showingTrackInfo are left
		// as they were.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
