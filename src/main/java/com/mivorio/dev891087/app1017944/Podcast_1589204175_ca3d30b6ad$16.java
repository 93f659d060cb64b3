/*
 * A SourceCallback for one AudioItem. When the source lookup finishes, it removes dialog 3,
 * rebuilds the outer screen's track-info fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev891087.app1017944;

final class Podcast_1589204175_ca3d30b6ad$16
  implements SourceCallback
{
  final Podcast_1589204175_ca3d30b6ad outer;
  final AudioItem item;

  Podcast_1589204175_ca3d30b6ad$16(Podcast_1589204175_ca3d30b6ad outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onSourceResult(SourceResult result)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // The title and description always come from the item. Only artist, album and year depend on
    // the result, and they are blanked when it is null.
    if (result != null)
    {
      this.outer.trackInfoArtist = result.artist;
      this.outer.trackInfoAlbum = result.album;
      this.outer.trackInfoYear = result.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.applyTrackInfo();
    this.outer.showingTrackInfo = true;
    // The view is refreshed only after every field and the showing flag are set.
    this.outer.updateTrackInfoView();
    this.outer.showDialog(2);
  }
}
