package com.mivorio.dev891087.app1017944;

/**
 * Shows track info for val$item from a source lookup.
 */
final class RadioActivity$16
    implements com.mivorio.dev891087.app1017944.SourceCallback {

    final com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0;
    final com.mivorio.dev891087.app1017944.AudioItem val$item;

    @Override
    public final void onSourceResult(com.mivorio.dev891087.app1017944.SourceResult result) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        String artist = "";
        String album = "";
        String year = "";
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings, never null.
        if(result != null) {
            artist = result.artist;
            album = result.album;
            year = result.year;
        }
        this$0.trackInfoArtist = artist;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are applied before dialog 2 is shown, so it opens with the new values.
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoView();
        this$0.showDialog(2);
    }

    RadioActivity$16(com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0, com.mivorio.dev891087.app1017944.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
