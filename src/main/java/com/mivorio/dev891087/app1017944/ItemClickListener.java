package com.mivorio.dev891087.app1017944;

/** Receives a click on a dashboard tile. */
public interface ItemClickListener {
    void onItemClick(android.view.View view, BindingViewHolder holder);
}
