/*
 * Listener for a finished metadata read on the Audio456949 screen: it fills that screen's info
 * fields from the item and the loaded TrackInfo, then swaps the progress dialog (id 3) for the
 * info dialog (id 2).
 */
package com.galbenia.app884013;

final class Audio456949TrackInfoListener
  implements TrackInfoCallback
{
  final Audio456949 audio;
  final AudioItem item;

  Audio456949TrackInfoListener(Audio456949 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year
    // so nothing from an earlier track carries over.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // The title and description always come from the list item, never from the loaded metadata, so
    // a track whose tags lack a title still shows its list title.
    this.audio.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    // All info fields are filled before showDialog(2), so the dialog opens with this item's
    // values.
    this.audio.updateTrackInfoDisplay();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
