package com.galbenia.app884013;

/**
 * Listener for the track details of an AudioItem.
 */
final class Audio457313$16 implements DownloadCallbacks.DownloadListener {
  final Audio457313 outer;
  final AudioItem item;

  Audio457313$16(Audio457313 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedResult details) {
    outer.showTrackInfo(item, details);
  }

  @Override
  public final void onError(String html, int error) {
    // Only error codes -3 and -1 keep the returned text
    switch (error) {
    case -3:
    case -1:
      // Any other code has no effect, so lastBadHtml keeps the text from an earlier -3 or -1.
      outer.lastBadHtml = html;
    }
  }
}
