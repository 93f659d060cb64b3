package com.mivorio.dev891087.app1017944;

final class Podcast_1589204175_ca3d30b6ad$15
  implements FetchTask.FetchCallback
{
  final Podcast_1589204175_ca3d30b6ad outer;
  final AudioItem item;

  Podcast_1589204175_ca3d30b6ad$15(Podcast_1589204175_ca3d30b6ad outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onFetchComplete(FetchResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onFetchError(String html, int code)
  {
    // Only codes -3 and -1 store the html. Any other code leaves the previous lastBadHtml in
    // place.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = html;
  }
}
