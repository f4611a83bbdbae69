/*
 * Forwards a stream-info outcome for one item to its Audio457288. Success goes to showTrackInfo,
 * and an empty or bad-page error stores its text in lastBadHtml.
 */
package com.galbenia.app884013;

/**
 * Bound to one item; ready tracks are forwarded to the owner together with that item.
 */
final class Audio457288StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio457288 owner;
    final AudioItem item;

    Audio457288StreamInfoListener(Audio457288 audio457288, AudioItem audioitem) {
        owner = audio457288;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedResult details) {
        owner.showTrackInfo(item, details);
    }

    @Override
    public final void onError(String html, int code) {
        // Only ERROR_EMPTY and ERROR_BAD_PAGE record the string; all other codes are ignored.
        if (code == StreamInfoTask.ERROR_EMPTY || code == StreamInfoTask.ERROR_BAD_PAGE) {
            owner.lastBadHtml = html;
            return;
        } else {
            // Other codes return without touching lastBadHtml, so an earlier stored page is kept.
            return;
        }
    }
}
