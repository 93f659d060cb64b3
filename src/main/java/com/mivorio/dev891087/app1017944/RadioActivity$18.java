package com.mivorio.dev891087.app1017944;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be retrieved.
 */
final class RadioActivity$18 implements java.lang.Runnable {

    final com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    RadioActivity$18(com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad this$0) {
        this.this$0 = this$0;
    }
}
