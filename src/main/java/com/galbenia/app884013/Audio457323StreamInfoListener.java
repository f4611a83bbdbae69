/*
 * Delivers the outcome of a stream info request for one AudioItem: a result goes straight to
 * showTrackInfo, while a failure shows nothing and at most leaves the page HTML in lastBadHtml.
 */
package com.galbenia.app884013;

/**
 * Passes track info for the captured item to the activity and keeps failing HTML for some error
 * codes.
 */
final class Audio457323StreamInfoListener implements DownloadCallbacks.DownloadListener {
	final Audio457323 audio;
	final AudioItem   item;

	Audio457323StreamInfoListener(Audio457323 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadedResult trackInfo) {
		audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Only ERROR_EMPTY and ERROR_BAD_PAGE store the HTML.
		if (error == StreamInfoTask.ERROR_EMPTY ||
				error == StreamInfoTask.ERROR_BAD_PAGE)
			audio.lastBadHtml = html;
	}

}
