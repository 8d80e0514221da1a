/*
 * Resolves the application's name, either as a resource id or as text.
 */
package com.ixlerel.dev17601.app613926;

import android.content.Context;

public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the application's label. */
	public static int getAppNameResource(Context context) {
		int labelRes = context.getApplicationInfo().labelRes;
		// labelRes is 0 when the manifest label is literal text, so the app_name string stands in.
		return labelRes != 0 ? labelRes : R.string.app_name;
	}

	/** The app name from the resource; 0 or -1 give the application's label. */
	public static String getAppName(Context context, int nameRes) {
		if (nameRes == 0 || nameRes == -1) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(nameRes);
	}
}
