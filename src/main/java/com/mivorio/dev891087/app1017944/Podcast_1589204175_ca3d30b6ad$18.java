/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info
 * string.
 */
package com.mivorio.dev891087.app1017944;

import android.widget.Toast;

final class Podcast_1589204175_ca3d30b6ad$18
  implements Runnable
{
  final Podcast_1589204175_ca3d30b6ad outer;

  Podcast_1589204175_ca3d30b6ad$18(Podcast_1589204175_ca3d30b6ad outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
