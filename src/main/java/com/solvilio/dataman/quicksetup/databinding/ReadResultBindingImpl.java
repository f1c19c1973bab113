/*
 * Binds a RelativeLayout holding three text views for the device, string and date of a read, and
 * exposes them through ThreeTextBinding. The views are found once by id into a four-slot array,
 * cast, and passed in the base class's parameter order. The root is then tagged with this binding
 * and marked dirty. The dirty flag is the only mutable state.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class ReadResultBindingImpl extends ThreeTextBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.readDevice, 1);
        sViewsWithIds.put(R.id.readString, 2);
        sViewsWithIds.put(R.id.readDate, 3);
    }
    private long mDirtyFlags = -1L;
    // views
    private final RelativeLayout rootLayout;

    public ReadResultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ReadResultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The ids put the device at 1, the string at 2 and the date at 3, but the base constructor
        // takes date, device, string, so the slots are passed as 3, 1, 2.
        super(bindingComponent, root, 0
            , (TextView) bindings[3]
            , (TextView) bindings[1]
            , (TextView) bindings[2]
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
