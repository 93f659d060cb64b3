/*
 * Closes dialog 3, then shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev891087.app1017944;

import android.widget.Toast;

final class RadioActivity$18 implements Runnable {

    final Podcast_1589204175_ca3d30b6ad outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    RadioActivity$18(Podcast_1589204175_ca3d30b6ad outer) {
        this.outer = outer;
    }
}
