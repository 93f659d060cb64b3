/*
 * Keeps a tile's data binding so the adapter can refill it on rebind. Clicks are forwarded
 * together with the holder, from which the listener can read the position and binding.
 */
package com.mivorio.dev891087.app1017944;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A tile's view holder; a click on the tile goes to the listener. */
public class BindingViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding, final ItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        // listener is called without a null check, so one must always be passed.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, BindingViewHolder.this);
            }
        });
    }
}
