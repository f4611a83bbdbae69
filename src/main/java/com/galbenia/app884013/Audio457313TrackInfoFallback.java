/*
 * Runnable bound to one item that shows the Audio457313 details dialog after removing dialog 3,
 * setting showingTrackInfo just before showDialog(2).
 */
package com.galbenia.app884013;

/**
 * This has the same outcome as a null TrackInfo: item title and description, other fields blank,
 * then the details dialog.
 */
final class Audio457313TrackInfoFallback implements Runnable {
  final Audio457313 outer;
  final AudioItem item;

  Audio457313TrackInfoFallback(Audio457313 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are filled, the reverse of the order in
    // Audio457313TrackInfoListener.
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoDisplay();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
