/*
 * Only holds the listener interface; the private constructor keeps the class from being
 * instantiated.
 */
package com.galbenia.app884013;

/**
 * Callbacks of the station status task.
 */
final class DownloadCallbacks {
	private DownloadCallbacks() {
	}

	interface DownloadListener {
		void onLoaded(LoadedResult result);

		/**
		 * code is one of StreamInfoTask's ERROR_ codes; text is the stream uri.
		 */
		void onError(String text, int code);
	}
}
