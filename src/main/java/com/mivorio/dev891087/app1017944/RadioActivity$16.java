/*
 * Handles a source lookup result for item by dropping dialog 3, resetting the outer track info,
 * filling its fields and then showing dialog 2. Title and description always come from item, and
 * the shoutcast field is always cleared.
 */
package com.mivorio.dev891087.app1017944;

/**
 * Shows track info for item from a source lookup.
 */
final class RadioActivity$16
    implements SourceCallback {

    final Podcast_1589204175_ca3d30b6ad outer;
    final AudioItem item;

    @Override
    public final void onSourceResult(SourceResult result) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        String artist = "";
        String album = "";
        String year = "";
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(result != null) {
            artist = result.artist;
            album = result.album;
            year = result.year;
        }
        outer.trackInfoArtist = artist;
        outer.trackInfoAlbum = album;
        outer.trackInfoYear = year;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoView();
        outer.showDialog(2);
    }

    RadioActivity$16(Podcast_1589204175_ca3d30b6ad outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
