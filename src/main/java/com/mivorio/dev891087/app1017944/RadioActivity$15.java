package com.mivorio.dev891087.app1017944;

/**
 * Receives the track info fetch for val$item and passes the result, together with the item, to
 * showTrackInfo.
 */
final class RadioActivity$15
    implements com.mivorio.dev891087.app1017944.FetchTask.FetchCallback {

    final com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0;
    final com.mivorio.dev891087.app1017944.AudioItem val$item;

    /**
     * Only status codes -3 and -1 overwrite lastBadHtml; any other code leaves the previous value
     * in place.
     */
    @Override
    public final void onFetchError(String html, int httpStatusCode) {
        // Keep the response of a failed fetch
        if(httpStatusCode == -3 || httpStatusCode == -1)
            this$0.lastBadHtml = html;
    }

    @Override
    public final void onFetchComplete(com.mivorio.dev891087.app1017944.FetchResult fetchResult) {
        this$0.showTrackInfo(val$item, fetchResult);
    }

    RadioActivity$15(com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0, com.mivorio.dev891087.app1017944.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
