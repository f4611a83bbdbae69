package com.galbenia.app884013;

final class Audio456928$18
  implements Runnable
{
  final Audio456928 this$0;
  final AudioItem track;

  Audio456928$18(Audio456928 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.track = item;
  }

  /**
   * Fallback path: shows dialog 2 with only the track's title and description. Artist, album, year
   * and Shoutcast are blanked.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio456928.access$5300(this.this$0);
    Audio456928.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.track.description;
    Audio456928.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
