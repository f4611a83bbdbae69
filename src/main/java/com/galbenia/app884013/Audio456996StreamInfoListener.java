/*
 * Receives the outcome of a stream-info request for one AudioItem on behalf of an Audio456996. A
 * loaded result goes to showTrackInfo with the captured item, and two error statuses leave their
 * token in errorToken.
 */
package com.galbenia.app884013;

/**
 * Bound to one item; each result is forwarded to the owner together with that item.
 */
final class Audio456996StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio456996 audio;
    final AudioItem currentItem;
    
    Audio456996StreamInfoListener(Audio456996 audio456996, AudioItem item) {
        audio = audio456996;
        currentItem = item;
    }
    
    @Override
    public final void onLoaded(LoadedResult loadedResult) {
        audio.showTrackInfo(currentItem, loadedResult);
    }
    
    @Override
    public final void onError(String token, int status) {
        // Only ERROR_EMPTY and ERROR_BAD_PAGE store the token; all others are ignored.
        if (status == StreamInfoTask.ERROR_EMPTY || status == StreamInfoTask.ERROR_BAD_PAGE) {
            // errorToken holds only the latest such token; errors with any other status leave it
            // unchanged.
            audio.errorToken = token;
        }
    }
}
