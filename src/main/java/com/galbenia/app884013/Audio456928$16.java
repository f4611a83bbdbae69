package com.galbenia.app884013;

final class Audio456928$16
  implements DownloadCallbacks.DownloadListener
{
  final Audio456928 this$0;
  final AudioItem track;

  Audio456928$16(Audio456928 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.track = item;
  }

  @Override
  public final void onLoaded(LoadedResult trackInfo)
  {
    Audio456928.access$3300(this.this$0, this.track, trackInfo);
  }

  /**
   * Only codes -3 and -1 store the response text in lastBadHtml; every other error code is
   * ignored.
   */
  @Override
  public final void onError(String response, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = response;
  }
}
