package com.galbenia.app884013;

/**
 * Bound to one item; each result is forwarded to the owner together with that item.
 */
final class Audio456996$16 implements DownloadCallbacks.DownloadListener {
    final Audio456996 this$0;
    final AudioItem val$currentItem;
    
    Audio456996$16(Audio456996 audio456996, AudioItem i) {
        super();
        this$0 = audio456996;
        val$currentItem = i;
    }
    
    @Override
    public final void onLoaded(LoadedResult loadedResult) {
        Audio456996.access$3300(this$0, val$currentItem, loadedResult);
    }
    
    @Override
    public final void onError(String token, int status) {
        // Only statuses -3 and -1 store the token; all others are ignored.
        if (status == -3 || status == -1) {
            this$0.errorToken = token;
        }
    }
}
