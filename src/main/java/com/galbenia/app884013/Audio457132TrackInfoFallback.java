/*
 * Runnable bound to one item that opens the Audio457132 details dialog without track info, taking
 * title and description from the item.
 */
package com.galbenia.app884013;

final class Audio457132TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        // Does the same as the loaded callback with no track info, except that downloads are
        // paused before the fields are filled.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Called before any trackInfo field is set, whereas Audio457132TrackInfoListener calls it
        // after showingTrackInfo is set.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // These fields are blanked so nothing from a previous item stays visible.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        // Set before showDialog(2), so any code run during that call already sees it as true.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio457132 outer;
    final AudioItem item;

    Audio457132TrackInfoFallback(Audio457132 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
