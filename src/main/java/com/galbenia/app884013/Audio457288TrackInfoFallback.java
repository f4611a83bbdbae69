/*
 * Runnable that shows the Audio457288 details dialog for one item when no track info exists. Title
 * and description come from the item, while artist, album, year and shoutcast are left empty.
 */
package com.galbenia.app884013;

final class Audio457288TrackInfoFallback implements Runnable {
    final Audio457288 owner;
    final AudioItem item;

    Audio457288TrackInfoFallback(Audio457288 audio457288, AudioItem audioitem) {
        owner = audio457288;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Runs before the fields are filled, whereas the listener runs it after they are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
