/*
 * Callback that builds the Audio457313 details dialog for one item from a TrackInfo lookup. After
 * dialog 3 is removed and the fields are reset, title and description come from the item, artist,
 * album and year come from the result, and shoutcast is blanked.
 */
package com.galbenia.app884013;

/**
 * A null trackInfo still opens the details dialog, with blank artist, album and year.
 */
final class Audio457313TrackInfoListener implements TrackInfoCallback {
  final Audio457313 outer;
  final AudioItem item;

  Audio457313TrackInfoListener(Audio457313 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Follows the assignments above: the dialog opens these values, not the previous track's, at
    // the top.
    outer.updateTrackInfoDisplay();
    outer.showingTrackInfo = true;
    // Runs after showingTrackInfo is set and just before showDialog(2).
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
