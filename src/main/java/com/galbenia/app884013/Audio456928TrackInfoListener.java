/*
 * Listener for a finished metadata read on the Audio456928 screen: it copies the track's own title
 * and description, plus the loaded artist, album and year, into that screen's trackInfo fields and
 * then replaces the progress dialog with the info dialog.
 */
package com.galbenia.app884013;

final class Audio456928TrackInfoListener
  implements TrackInfoCallback
{
  final Audio456928 audio;
  final AudioItem track;

  Audio456928TrackInfoListener(Audio456928 audio, AudioItem item)
  {
    this.audio = audio;
    this.track = item;
  }

  /**
   * Closes dialog 3 before showing dialog 2. A null result blanks artist, album and year to empty
   * strings rather than null. The Shoutcast field is always cleared. showingTrackInfo is set
   * before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.track.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    // All the fields are written before the display update, the flag and showDialog(2), so the
    // dialog is prepared from this track's values.
    this.audio.updateTrackInfoDisplay();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
