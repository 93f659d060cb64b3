/*
 * Inflates the generated dashboard tile binding and fills it with the title. Each tile gets a
 * background colour chosen by position from a resource array, repeating once the array runs out.
 */
package com.mivorio.dev891087.app1017944;

import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivorio.dev891087.app1017944.databinding.DashboardItemBinding;

/** Dashboard tiles: the title over a plain colour from dashboard_tile_colors. */
public class ItemBindingUtilsImpl implements ItemBindingUtils {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return DashboardItemBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ViewDataBinding binding, int position, String title) {
        // Works only on bindings produced by inflate above.
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        TypedArray colors = item.itemRoot.getResources().obtainTypedArray(R.array.dashboard_tile_colors);
        // Colours repeat by position: with 5 colours, position 7 uses colour 2. The array must not
        // be empty, and an entry that is not a colour gives 0.
        item.itemRoot.setBackgroundColor(colors.getColor(position % colors.length(), 0));
        // The typed array is released only after the colour has been read.
        colors.recycle();
    }
}
