/*
 * A Runnable for one AudioItem that removes dialog 3 and shows dialog 2 using only the item's
 * title and description, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev891087.app1017944;

final class Podcast_1589204175_ca3d30b6ad$17
  implements Runnable
{
  final Podcast_1589204175_ca3d30b6ad outer;
  final AudioItem item;

  Podcast_1589204175_ca3d30b6ad$17(Podcast_1589204175_ca3d30b6ad outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    // Here the view is refreshed right after the reset, before the new field values are assigned.
    this.outer.updateTrackInfoView();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.applyTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
