/*
 * Posted when a track's metadata cannot be read on the Audio456949 screen, so the info dialog
 * still opens, filled from the item itself instead of the failed read.
 */
package com.galbenia.app884013;

final class Audio456949TrackInfoFallback
  implements Runnable
{
  final Audio456949 audio;
  final AudioItem item;

  Audio456949TrackInfoFallback(Audio456949 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fallback display with only the item's own title and description. Artist, album, year and
   * shoutcast stay blank.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    this.audio.updateTrackInfoDisplay();
    // The flag is raised before showDialog(2), so the screen treats the info dialog as open once
    // it appears.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
