/*
 * Relays the result of a stream-info download for one item to its Audio457313. A loaded result
 * goes to showTrackInfo with the stored item, while an empty or bad-page error leaves its text in
 * lastBadHtml.
 */
package com.galbenia.app884013;

/**
 * Listener for the track details of an AudioItem.
 */
final class Audio457313StreamInfoListener implements DownloadCallbacks.DownloadListener {
  final Audio457313 outer;
  final AudioItem item;

  Audio457313StreamInfoListener(Audio457313 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedResult details) {
    outer.showTrackInfo(item, details);
  }

  @Override
  public final void onError(String html, int error) {
    // Only ERROR_EMPTY and ERROR_BAD_PAGE keep the returned text
    switch (error) {
    case StreamInfoTask.ERROR_EMPTY:
    case StreamInfoTask.ERROR_BAD_PAGE:
      // Any other code has no effect, so lastBadHtml keeps the text from an earlier ERROR_EMPTY or ERROR_BAD_PAGE.
      outer.lastBadHtml = html;
    }
  }
}
