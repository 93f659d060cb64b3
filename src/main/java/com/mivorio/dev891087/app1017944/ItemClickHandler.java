/*
 * Handles a tile click, receiving the tile's view, position, id and data binding.
 */
package com.mivorio.dev891087.app1017944;

import android.databinding.ViewDataBinding;
import android.view.View;

/** Acts on a click on the tile at position. */
public interface ItemClickHandler {
    void onItemClick(View view, int position, long id, ViewDataBinding binding);
}
