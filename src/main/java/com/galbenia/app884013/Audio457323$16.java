package com.galbenia.app884013;

/**
 * Passes track info for the captured item to the activity and keeps failing HTML for some error
 * codes.
 */
final class Audio457323$16 implements DownloadCallbacks.DownloadListener {
	final Audio457323 audio;
	final AudioItem   item;

	Audio457323$16(Audio457323 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadedResult trackInfo) {
		audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 store the HTML.
		if (error == -3 ||
				error == -1) 
			audio.lastBadHtml = html;
	}

}
