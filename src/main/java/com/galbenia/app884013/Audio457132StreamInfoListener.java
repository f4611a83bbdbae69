/*
 * Per-item download listener for Audio457132: a loaded result goes to showTrackInfo, and a
 * bad-page or empty error leaves its text in lastBadHtml.
 */
package com.galbenia.app884013;

final class Audio457132StreamInfoListener
    implements DownloadCallbacks.DownloadListener
{

    @Override
    public final void onLoaded(LoadedResult loadedresult)
    {
        // Forwards the result together with the item captured when this listener was created.
        outer.showTrackInfo(item, loadedresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        default:
            // Returning here skips the assignment below, so lastBadHtml keeps whatever an earlier
            // error stored.
            return;

        // Only ERROR_BAD_PAGE and ERROR_EMPTY keep the message in lastBadHtml; every other code is ignored.
        case StreamInfoTask.ERROR_BAD_PAGE:
        case StreamInfoTask.ERROR_EMPTY:
            outer.lastBadHtml = html;
            break;
        }
    }

    final Audio457132 outer;
    final AudioItem item;

    Audio457132StreamInfoListener(Audio457132 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
