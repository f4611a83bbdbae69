/*
 * Callback that receives a TrackInfo for one item and rebuilds the Audio457288 details dialog from
 * it. Dialog 3 is removed and the trackInfo fields are reset and refilled from the item and the
 * result. The display is then updated, showingTrackInfo is set, and dialog 2 is shown.
 */
package com.galbenia.app884013;

final class Audio457288TrackInfoListener implements TrackInfoCallback {
    final Audio457288 owner;
    final AudioItem item;

    Audio457288TrackInfoListener(Audio457288 audio457288, AudioItem audioitem) {
        owner = audio457288;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // A null TrackInfo is shown like missing info: empty strings, never null, with title and
        // description always taken from the item.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, even when track info was loaded.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are filled before showDialog(2), so a dialog built during that call sees this
        // item's values.
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        // Unlike the fallback, prepareTrackInfoDialog comes after the fields are filled and
        // showingTrackInfo is set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
