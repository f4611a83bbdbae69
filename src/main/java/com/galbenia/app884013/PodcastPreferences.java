/*
 * Gives the player type without reading the context, so the answer is always PlayerType.STREAM.
 */
package com.galbenia.app884013;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The app has a single player type; audio screens stream.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
