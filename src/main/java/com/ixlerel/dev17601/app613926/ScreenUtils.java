/*
 * Reads display size and configuration from a Context's resources to guide layout decisions.
 */
package com.ixlerel.dev17601.app613926;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

	private ScreenUtils() {
	}

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context) {
		// The value is in pixels, not dp, and it follows the current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Grids adapt their column count on tablets (600dp wide or more) and in landscape; a portrait phone keeps its minimum. */
	public static boolean shouldAdaptColumns(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		// Example: a phone 411dp wide returns false in portrait and true once it is turned to
		// landscape.
		return configuration.screenWidthDp >= 600 || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
