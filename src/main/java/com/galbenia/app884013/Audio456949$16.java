package com.galbenia.app884013;

final class Audio456949$16
  implements DownloadCallbacks.DownloadListener
{
  final Audio456949 audio;
  final AudioItem item;

  Audio456949$16(Audio456949 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is dropped.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
