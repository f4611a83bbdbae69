package com.galbenia.app884013;

/**
 * Bound to one item; ready tracks are forwarded to the owner together with that item.
 */
final class Audio457288$16 implements DownloadCallbacks.DownloadListener {
    final Audio457288 owner;
    final AudioItem item;

    Audio457288$16(Audio457288 audio457288, AudioItem audioitem) {
        owner = audio457288;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedResult details) {
        owner.showTrackInfo(item, details);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the string; all other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
            return;
        } else {
            return;
        }
    }
}
