/*
 * Shows the track info dialog for an item without any lookup data, taking the title and
 * description from the item and clearing every other field.
 */
package com.galbenia.app884013;

/**
 * Shows dialog 2 using only the item's title and description, with the other fields blank.
 */
final class Audio457323TrackInfoFallback implements Runnable {
	final Audio457323 audio;
	final AudioItem   item;

	Audio457323TrackInfoFallback(Audio457323 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Unlike the callback above, this prepares the dialog before setting the fields.
		audio.prepareTrackInfoDialog();		    					

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Called only after all six fields are assigned, so the views show this item's values.
		audio.updateTrackInfoDisplay();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
