/*
 * The two steps of filling a tile: inflate is called once per new holder, and bind on every
 * rebind.
 */
package com.mivorio.dev891087.app1017944;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** Creates a tile's binding and fills it for a position. */
public interface ItemBindingUtils {
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * binding is always one that inflate returned.
     */
    void bind(ViewDataBinding binding, int position, String title);
}
