package com.galbenia.app884013;

final class Audio456928$17
  implements TrackInfoCallback
{
  final Audio456928 this$0;
  final AudioItem track;

  Audio456928$17(Audio456928 audio, AudioItem item)
  {
    this.this$0 = audio;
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
    this.this$0.removeDialog(3);
    Audio456928.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.track.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.track.description;
    Audio456928.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio456928.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
