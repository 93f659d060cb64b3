/*
 * Supplies one tile per title, with stable ids equal to the positions. Binding is delegated to the
 * activity's ItemBindingUtils. Each new tile's height comes from the grid's current tile width and
 * the aspect ratio.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The dashboard's tiles, one per entry of activity_000_titles. template is the tiles' aspect
 * ratio as "width:height".
 */
public class GridAdapter extends RecyclerView.Adapter<BindingViewHolder> {

    private final ItemClickListener listener;
    private final ItemBindingUtils bindingUtils;
    private final String[] titles;
    private final float aspectRatio;

    public GridAdapter(Context context, ItemClickListener listener, String template) {
        this.listener = listener;
        // The context must be a DashboardActivity, or this cast throws.
        this.bindingUtils = ((DashboardActivity) context).getItemBindingUtils();
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        String[] parts = template.split(":");
        // "4:3" gives 1.333; a template without a colon or with non-numeric parts throws here.
        this.aspectRatio = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
        // Positions serve as ids, which is stable because the titles array never changes after
        // construction.
        setHasStableIds(true);
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = bindingUtils.inflate(LayoutInflater.from(parent.getContext()), parent);
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
        // Before the first layout the parent width is 0, so the tile keeps the height from its
        // layout file.
        if (parent.getWidth() > 0 && layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            // For example, a width of 1080 px with span size 1 of 3 spans gives 360 px; at 4:3 the
            // tile is 270 px high.
            int width = parent.getWidth() * grid.getSpanSizeLookup().getSpanSize(0) / grid.getSpanCount();
            binding.getRoot().getLayoutParams().height = Math.round(width / aspectRatio);
        }
        return new BindingViewHolder(binding, listener);
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        // Only the title is passed to bind; everything else about a tile comes from its position.
        bindingUtils.bind(holder.binding, position, titles[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
