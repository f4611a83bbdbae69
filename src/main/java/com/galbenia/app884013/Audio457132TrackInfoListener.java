/*
 * Callback bound to one item that turns a TrackInfo result into the Audio457132 details dialog. It
 * removes dialog 3, resets the trackInfo fields, fills title and description from the item and
 * artist, album and year from the result. It then updates the display, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.galbenia.app884013;

final class Audio457132TrackInfoListener
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog shows nothing left over from
        // an earlier item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is cleared even when info arrived, so it is never taken from the
        // result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after all the trackInfo fields are set, so the title reflects the new values.
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        // Background downloads are paused before the dialog is shown.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio457132 outer;
    final AudioItem item;

    Audio457132TrackInfoListener(Audio457132 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
