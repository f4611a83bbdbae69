/*
 * Callback that turns a TrackInfo lookup for one item into the Audio456996 details dialog. Dialog
 * 3 is removed, the detail fields are reset and refilled, the display is updated, and dialog 2 is
 * shown.
 */
package com.galbenia.app884013;

final class Audio456996TrackInfoListener implements TrackInfoCallback {
    final Audio456996 audio;
    final AudioItem currentItem;
    
    Audio456996TrackInfoListener(Audio456996 audio456996, AudioItem item) {
        audio = audio456996;
        currentItem = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.detailTitle = currentItem.title;
        // Without info, artist, album and genre become empty strings, the same values the fallback
        // runnable writes.
        if (info != null) {
            audio.detailArtist = info.artist;
            audio.detailAlbum = info.album;
            audio.detailGenre = info.genre;
        } else {
            audio.detailArtist = "";
            audio.detailAlbum = "";
            audio.detailGenre = "";
        }
        // detailComment stays blank even when info is present.
        audio.detailComment = "";
        audio.detailFile = currentItem.uri;
        audio.updateTrackInfoDisplay();
        audio.detailsPending = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
