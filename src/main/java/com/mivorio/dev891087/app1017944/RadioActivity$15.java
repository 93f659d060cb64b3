package com.mivorio.dev891087.app1017944;

/**
 * Receives the track info fetch for item and passes the result, together with the item, to
 * showTrackInfo.
 */
final class RadioActivity$15
    implements FetchTask.FetchCallback {

    final Podcast_1589204175_ca3d30b6ad outer;
    final AudioItem item;

    /**
     * Only the codes ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE overwrite lastBadHtml; any other
     * code leaves the previous value in place.
     */
    @Override
    public final void onFetchError(String html, int httpStatusCode) {
        // Keep the response of a failed fetch
        if(httpStatusCode == FetchTask.ERROR_NOT_SHOUTCAST || httpStatusCode == FetchTask.ERROR_NO_STATUS_PAGE)
            outer.lastBadHtml = html;
    }

    @Override
    public final void onFetchComplete(FetchResult fetchResult) {
        outer.showTrackInfo(item, fetchResult);
    }

    RadioActivity$15(Podcast_1589204175_ca3d30b6ad outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
