/*
 * Bridges a stream-info download for one item back to the Audio456949 screen: success hands the
 * item and its result to showTrackInfo, and an empty or bad-page failure records the returned HTML
 * in lastBadHtml.
 */
package com.galbenia.app884013;

final class Audio456949StreamInfoListener
  implements DownloadCallbacks.DownloadListener
{
  final Audio456949 audio;
  final AudioItem item;

  Audio456949StreamInfoListener(Audio456949 audio, AudioItem item)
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
    // Only ERROR_EMPTY and ERROR_BAD_PAGE keep the returned HTML in lastBadHtml; any other code is dropped.
    if ((code == StreamInfoTask.ERROR_EMPTY) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      this.audio.lastBadHtml = html;
  }
}
