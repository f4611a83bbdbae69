/*
 * Resolves the name used in share texts. getName looks up a positive string id and otherwise loads
 * the app label, which also covers getDefaultSourceId returning 0 when the manifest label is a
 * literal string.
 */
package com.galbenia.app884013;

import android.content.Context;

/**
 * Names the app, or the source a screen's content comes from, for texts such as shares.
 */
final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The app's own label is the default source.
	 */
	static int getDefaultSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int sourceId) {
		return (sourceId > 0 ? context.getString(sourceId) : String.valueOf(context.getApplicationInfo()
				.loadLabel(context.getPackageManager())));
	}
}
