/*
 * Gets the clicked tile's view together with its holder.
 */
package com.mivorio.dev891087.app1017944;

import android.view.View;

/** Receives a click on a dashboard tile. */
public interface ItemClickListener {
    void onItemClick(View view, BindingViewHolder holder);
}
