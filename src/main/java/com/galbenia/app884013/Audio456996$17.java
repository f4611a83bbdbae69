package com.galbenia.app884013;

final class Audio456996$17 implements TrackInfoCallback {
    final Audio456996 this$0;
    final AudioItem val$currentItem;
    
    Audio456996$17(Audio456996 audio456996, AudioItem i) {
        super();
        this$0 = audio456996;
        val$currentItem = i;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this$0.removeDialog(3);
        Audio456996.access$5300(this$0);
        this$0.detailTitle = val$currentItem.title;
        if (info != null) {
            this$0.detailArtist = info.artist;
            this$0.detailAlbum = info.album;
            this$0.detailGenre = info.genre;
        } else {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailGenre = "";
        }
        this$0.detailComment = "";
        this$0.detailFile = val$currentItem.uri;
        Audio456996.access$5100(this$0);
        this$0.detailsPending = true;
        Audio456996.access$5500(this$0);
        this$0.showDialog(2);
    }
}
