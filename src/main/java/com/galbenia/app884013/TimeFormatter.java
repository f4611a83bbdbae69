/*
 * Formats a time span for display with Latin digits whatever the locale, and a negative value
 * counts as 0.
 */
package com.galbenia.app884013;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from an hour up; 0 gives "0:00".
	 */
	static String format(int milliseconds) {
		int seconds = Math.max(milliseconds, 0) / 1000;

		if (seconds >= 3600) {
			// For example, 3725000 ms is 3725 s, which gives "1:02:05", while 59999 ms falls to 59
			// s and gives "0:59".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}

		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
