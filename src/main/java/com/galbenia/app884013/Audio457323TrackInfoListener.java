/*
 * Completes a track info lookup for one item: it clears the old values, fills the fields from the
 * item and the optional result, refreshes the views and swaps waiting dialog 3 for dialog 2.
 */
package com.galbenia.app884013;

/**
 * Fills the track info fields from the lookup result and the item, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio457323TrackInfoListener implements TrackInfoCallback {
	final Audio457323 audio;
	final AudioItem   item;

	Audio457323TrackInfoListener(Audio457323 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();		

		// The title always comes from the item, never from the lookup result.
		audio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year blank instead of keeping earlier values.
		if (trackInfo != null) {
			audio.trackInfoArtist        = trackInfo.artist;
			audio.trackInfoAlbum         = trackInfo.album;
			audio.trackInfoYear          = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// This lookup never supplies Shoutcast data, so that field is always blank here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Fields must be set before the views are refreshed.
		audio.updateTrackInfoDisplay();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
