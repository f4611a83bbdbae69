/*
 * Ends a failed track info request on screen: the waiting dialog is removed rather than just
 * dismissed, so showing it again rebuilds it, and the user gets a long toast.
 */
package com.galbenia.app884013;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio457323TrackInfoError implements Runnable {
	final Audio457323 audio;

	Audio457323TrackInfoError(Audio457323 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
