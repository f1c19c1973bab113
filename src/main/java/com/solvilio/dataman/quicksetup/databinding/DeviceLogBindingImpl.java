/*
 * Binds a layout with a FrameLayout root to a recycler list, an empty-state text and a progress
 * bar, and exposes them through ProgressRecyclerBinding. Construction maps the views by id, casts
 * them into the order the base constructor expects, stores this binding on the root and marks it
 * dirty. The only state is the dirty flag, set by invalidateAll() and cleared by
 * executeBindings(), each under the object lock.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.dataman.quicksetup.R;

public class DeviceLogBindingImpl extends ProgressRecyclerBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rvDeviceLog, 1);
        sViewsWithIds.put(R.id.tvEmptyDeviceLog, 2);
        sViewsWithIds.put(R.id.progressBar, 3);
    }
    /**
     * -1 sets every bit, so hasPendingBindings() stays true until executeBindings() clears the flag.
     */
    private long mDirtyFlags = -1L;
    // views
    private final FrameLayout rootLayout;

    public DeviceLogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count 4 covers slot 0 for the root and the three id slots 1 to 3.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private DeviceLogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3 holds the progress bar but is passed first, because the base constructor takes
        // the progress bar, then the list, then the empty text.
        super(bindingComponent, root, 0
            , (ProgressBar) bindings[3]
            , (RecyclerView) bindings[1]
            , (TextView) bindings[2]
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
