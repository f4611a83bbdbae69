/*
 * TagTask.deliver calls this with the result once a load succeeds.
 */
package com.galbenia.app884013;

/**
 * Receives an audio file's tags; null when the file has none.
 */
interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
