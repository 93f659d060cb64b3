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
    // Only the codes ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE store the html. Any other code
    // leaves the previous lastBadHtml in place.
    if ((code == FetchTask.ERROR_NOT_SHOUTCAST) || (code == FetchTask.ERROR_NO_STATUS_PAGE))
      this.outer.lastBadHtml = html;
  }
}
