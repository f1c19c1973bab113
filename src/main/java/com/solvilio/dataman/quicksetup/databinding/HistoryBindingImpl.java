/*
 * Binds a layout with a FrameLayout root to a history RecyclerView and its companion text view,
 * through RecyclerTextBinding. The view tree is scanned once into an array whose slot 0 is the
 * root and whose slots 1 and 2 are the two id views. A single long dirty flag, guarded by the
 * object lock, tells the framework whether executeBindings() still has to run.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.dataman.quicksetup.R;

public class HistoryBindingImpl extends RecyclerTextBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rvHistory, 1);
        sViewsWithIds.put(R.id.tvEmptyHistory, 2);
    }
    /**
     * Starts at -1 so the binding counts as pending from the moment it exists; invalidateAll()
     * then sets it to 1.
     */
    private long mDirtyFlags = -1L;
    // views
    private final FrameLayout rootLayout;

    public HistoryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private HistoryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[1]
            , (TextView) bindings[2]
            );
        this.rootLayout = (FrameLayout) bindings[0];
        // The root's plain tag is cleared, and then setRootTag(root) records this binding on the
        // root view so the binding can later be looked up from that view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets the flag to 1 under the lock, then calls requestRebind() outside it.
     */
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
