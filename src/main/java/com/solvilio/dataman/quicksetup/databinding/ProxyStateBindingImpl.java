/*
 * Binds a FrameLayout holding one proxy-state text view through SingleTextBinding. mapBindings
 * fills a two-slot array, with the root in slot 0 and the text in slot 1. The private constructor
 * casts both, clears the root tag, stores this binding on the root and calls invalidateAll().
 * invalidateAll() writes the dirty flag under the lock and then requests a rebind, and
 * executeBindings() just sets the flag to zero.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class ProxyStateBindingImpl extends SingleTextBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvProxyState, 1);
    }
    private long mDirtyFlags = -1L;
    // views
    private final FrameLayout rootLayout;

    public ProxyStateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 2 is the slot count: slot 0 for the FrameLayout root and slot 1 for tvProxyState.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ProxyStateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // With 0 local fields, the flag changes only through invalidateAll and executeBindings().
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            );
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings() resets the flag to 0.
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

}
