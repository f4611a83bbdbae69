/*
 * Runnable that fills the track-info fields on Audio456928 from the AudioItem alone and then opens
 * dialog 2.
 */
package com.galbenia.app884013;

final class Audio456928TrackInfoFallback
  implements Runnable
{
  final Audio456928 audio;
  final AudioItem track;

  Audio456928TrackInfoFallback(Audio456928 audio, AudioItem item)
  {
    this.audio = audio;
    this.track = item;
  }

  /**
   * Fallback path: shows dialog 2 with only the track's title and description. Artist, album, year
   * and Shoutcast are blanked.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    // These fields are assigned after resetTrackInfo and prepareTrackInfoDialog, so nothing those
    // calls set can overwrite them.
    this.audio.trackInfoTitle = this.track.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    // This runs only once all six fields hold their final values.
    this.audio.updateTrackInfoDisplay();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
