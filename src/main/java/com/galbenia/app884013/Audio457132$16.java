package com.galbenia.app884013;

final class Audio457132$16
    implements DownloadCallbacks.DownloadListener
{

    @Override
    public final void onLoaded(LoadedResult loadedresult)
    {
        // Forwards the result together with the item captured when this listener was created.
        outer.showTrackInfo(item, loadedresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only codes -1 and -3 keep the message in lastBadHtml; every other code is ignored.
        case -1: 
        case -3: 
            outer.lastBadHtml = s;
            break;
        }
    }

    final Audio457132 outer;
    final AudioItem item;

    Audio457132$16(Audio457132 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
