/*
 * Binds a RelativeLayout with a description text and an update button through ButtonTextBinding.
 * One pass over the view tree fills a three-slot array. The private constructor casts the slots,
 * clears the root tag and stores this binding on the root. It then raises the dirty flag with
 * invalidateAll(), which also asks the framework to schedule executeBindings().
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class UpdateButtonBindingImpl extends ButtonTextBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvDescription, 1);
        sViewsWithIds.put(R.id.btnUpdate, 2);
    }
    /**
     * -1 keeps the binding pending until the first executeBindings() sets the flag to 0.
     */
    private long mDirtyFlags = -1L;
    // views
    private final RelativeLayout rootLayout;

    public UpdateButtonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private UpdateButtonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor takes the button first, so slot 2 (btnUpdate) is passed before slot
        // 1 (tvDescription).
        super(bindingComponent, root, 0
            , (Button) bindings[2]
            , (TextView) bindings[1]
            );
        this.rootLayout = (RelativeLayout) bindings[0];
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
