/*
 * Binds a layout whose root is a RelativeLayout to four child views found by id, and hands them to
 * FlexInputBinding. The public constructor scans the view tree once. The private one casts the
 * found views, clears the root tag and stores this binding on the root. The dirty flag records
 * whether a rebind is pending, and executeBindings() only clears it, because no variables or
 * expressions are bound.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;
import com.google.android.flexbox.FlexboxLayout;

public class DataFormatBindingImpl extends FlexInputBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array built by mapBindings; slot 0 is kept for the root
     * view.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.etDataFormat, 1);
        sViewsWithIds.put(R.id.progressBar, 2);
        sViewsWithIds.put(R.id.vSymbols, 3);
        sViewsWithIds.put(R.id.tvResult, 4);
    }
    /**
     * -1 sets every bit, so hasPendingBindings() is true even before invalidateAll runs.
     */
    private long mDirtyFlags = -1L;
    // views
    private final RelativeLayout rootLayout;

    public DataFormatBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 5 is the array size: the root in slot 0 plus the four id slots 1 to 4.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DataFormatBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (EditText) bindings[1]
            , (ProgressBar) bindings[2]
            , (TextView) bindings[4]
            , (FlexboxLayout) bindings[3]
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
