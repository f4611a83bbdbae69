/*
 * Runnable bound to one item that opens the Audio456996 details dialog when no track info is
 * available. It fills only title and file from the item and blanks the rest.
 */
package com.galbenia.app884013;

final class Audio456996TrackInfoFallback implements Runnable {
    final Audio456996 audio;
    final AudioItem currentItem;
    
    Audio456996TrackInfoFallback(Audio456996 audio456996, AudioItem item) {
        audio = audio456996;
        currentItem = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // prepareTrackInfoDialog runs here before any detail field is set, while the listener
        // calls it after detailsPending is set.
        audio.prepareTrackInfoDialog();
        audio.detailTitle = currentItem.title;
        audio.detailArtist = "";
        audio.detailAlbum = "";
        audio.detailGenre = "";
        audio.detailComment = "";
        audio.detailFile = currentItem.uri;
        audio.updateTrackInfoDisplay();
        audio.detailsPending = true;
        audio.showDialog(2);
    }
}
