/*
 * Holds the two views of the dashboard_item layout, found once when the binding is built. There
 * are no variables, so executeBindings has nothing to set and only clears the dirty flag. inflate
 * inflates the layout and passes the view to bind, which wraps an existing view.
 */
package com.mivorio.dev891087.app1017944.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivorio.dev891087.app1017944.R;

/** The binding of layout dashboard_item (no variables), as the data-binding compiler makes it. */
public class DashboardItemBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings returns, sized 2: item_root goes
     * to slot 0 and item_title to slot 1.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.item_root, 0);
        sViewsWithIds.put(R.id.item_title, 1);
    }

    public final FrameLayout itemRoot;
    public final TextView itemTitle;

    /**
     * Starts with all bits set, so a rebind counts as pending until the constructor's
     * invalidateAll sets the single bit 0x1.
     */
    private long mDirtyFlags = -1;

    public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.itemRoot = (FrameLayout) bindings[0];
        this.itemTitle = (TextView) bindings[1];
        // Tags the root view with this binding, so later lookups on that view find this object.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Every access to mDirtyFlags locks on this, because invalidateAll and the rebind may be
        // called from different threads.
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, because the layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return bind(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
    }

    public static DashboardItemBinding bind(View view) {
        // A null DataBindingComponent means no binding component is supplied.
        return new DashboardItemBinding(null, view);
    }
}
