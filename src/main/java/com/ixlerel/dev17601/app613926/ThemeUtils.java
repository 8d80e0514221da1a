/*
 * Wraps theme lookups: getResourceId resolves an attribute to a resource, getThemedContext layers
 * a theme over a context, and the colour getters share one TypedArray read with a fallback.
 */
package com.ixlerel.dev17601.app613926;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the theme points to (e.g. a style), or 0 if none. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed to their final value before resourceId
		// is read.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the theme overlay applied, or the context itself for 0. */
	public static Context getThemedContext(Context context, int themeResId) {
		return themeResId == 0 ? context : new ContextThemeWrapper(context, themeResId);
	}

	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryTextColor(Context context, int fallbackColor) {
		return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour an attribute resolves to, or 0 if the theme does not set it. */
	public static int getColor(Context context, int attr) {
		// A fallback of 0 is also transparent black, so an unset attribute and a transparent
		// colour look alike to the caller.
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int fallbackColor) {
		// TypedArray.getColor also reads a colour state list, giving its default colour.
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		try {
			return array.getColor(0, fallbackColor);
		} finally {
			// The TypedArray must be recycled after use; the finally does it even when getColor
			// throws on a value that is not a colour.
			array.recycle();
		}
	}
}
