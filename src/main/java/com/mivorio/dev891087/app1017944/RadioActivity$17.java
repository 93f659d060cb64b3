package com.mivorio.dev891087.app1017944;

/**
 * Shows track info for item with only its title and description. The other fields are cleared
 * so nothing from an earlier item is left.
 */
final class RadioActivity$17 implements Runnable {

    final Podcast_1589204175_ca3d30b6ad outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.updateTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    RadioActivity$17(Podcast_1589204175_ca3d30b6ad outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
