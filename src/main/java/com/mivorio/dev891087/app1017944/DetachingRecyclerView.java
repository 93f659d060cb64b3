/*
 * Subclasses RecyclerView and only forwards its three constructors. On detach it first runs the
 * normal detach, then swaps in a null adapter with removeAndRecycleExistingViews set to true. This
 * recycles the current item views and unhooks the old adapter from the list.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/* A RecyclerView that drops its adapter when it is detached from the window. */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
