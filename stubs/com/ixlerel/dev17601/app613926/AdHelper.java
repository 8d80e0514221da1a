package com.ixlerel.dev17601.app613926;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Plain stand-in for the ad service: no ad network is called and no ad is shown. It keeps the
 * screen's ad container hidden, so the layout looks as it does when no ad is available.
 */
public final class AdHelper {

	private static WeakReference<LinearLayout> adContainer = new WeakReference<>(null);

	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
		adContainer = new WeakReference<>(layout);
	}

	public static void refresh() {
		LinearLayout layout = adContainer.get();
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}
}
