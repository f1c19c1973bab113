/*
 * Binds a layout whose root view is itself a ViewFlipper, with a loading text and a fragment
 * container as children, through ViewFlipperBinding. Unlike the other bindings here, it keeps no
 * separate root field: the flipper from slot 0 is reached through the inherited viewFlipper. The
 * dirty flag is the only state, raised by invalidateAll() and lowered by executeBindings().
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class LoadingFlipperBindingImpl extends ViewFlipperBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvLoading, 1);
        sViewsWithIds.put(R.id.flFragmentContainer, 2);
    }
    /**
     * -1 leaves the binding dirty from construction; executeBindings() resets it to 0.
     */
    private long mDirtyFlags = -1L;

    public LoadingFlipperBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private LoadingFlipperBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots follow sViewsWithIds: 2 is the container, 1 the loading text and 0 the root
        // flipper, reordered to match the base constructor.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[2]
            , (TextView) bindings[1]
            , (ViewFlipper) bindings[0]
            );
        // The flipper is the root, so its tag is cleared here.
        this.viewFlipper.setTag(null);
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
