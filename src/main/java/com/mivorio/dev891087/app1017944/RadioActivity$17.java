package com.mivorio.dev891087.app1017944;

/**
 * Shows track info for val$item with only its title and description. The other fields are cleared
 * so nothing from an earlier item is left.
 */
final class RadioActivity$17 implements java.lang.Runnable {

    final com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0;
    final com.mivorio.dev891087.app1017944.AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.updateTrackInfoView();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    RadioActivity$17(com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0, com.mivorio.dev891087.app1017944.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
