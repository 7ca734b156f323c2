package com.bp.sdkplatform.util;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the app's package, so that the SDK needs no R class of
 * its own.
 */
public class MResource {

	public static int findStyle(Context context, String name) {
		return find(context, "style", name);
	}

	public static int findLayout(Context context, String name) {
		return find(context, "layout", name);
	}

	public static int findViewId(Context context, String name) {
		return find(context, "id", name);
	}

	public static int findDrawable(Context context, String name) {
		return find(context, "drawable", name);
	}

	public static int findString(Context context, String name) {
		return find(context, "string", name);
	}

	private static int find(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
