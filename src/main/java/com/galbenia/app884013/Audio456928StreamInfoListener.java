/*
 * Receives the result of a stream-info download for one track. On success it forwards the result
 * to the owning Audio456928; on some errors it keeps the response text there.
 */
package com.galbenia.app884013;

final class Audio456928StreamInfoListener
  implements DownloadCallbacks.DownloadListener
{
  final Audio456928 audio;
  final AudioItem track;

  Audio456928StreamInfoListener(Audio456928 audio, AudioItem item)
  {
    this.audio = audio;
    this.track = item;
  }

  @Override
  public final void onLoaded(LoadedResult trackInfo)
  {
    // Passes on the track captured at construction alongside the result, so showTrackInfo gets
    // both together.
    this.audio.showTrackInfo(this.track, trackInfo);
  }

  /**
   * Only ERROR_EMPTY and ERROR_BAD_PAGE store the response text in lastBadHtml; every other error code is
   * ignored.
   */
  @Override
  public final void onError(String response, int code)
  {
    if ((code == StreamInfoTask.ERROR_EMPTY) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      this.audio.lastBadHtml = response;
  }
}
