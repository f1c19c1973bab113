/*
 * Binds a layout whose FrameLayout root holds one TextView with id tvAbout, and exposes that view
 * through TextBinding's text field. The public constructor has mapBindings collect the views into
 * an array, and the private one casts them into place. The dirty-flag methods keep a pending
 * rebind visible until executeBindings runs, which sets no view values.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class AboutBinding extends TextBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        // Slot 1 holds tvAbout and slot 0 the root, so mapBindings is asked for 2 slots.
        VIEW_IDS.put(R.id.tvAbout, 1);
    }

    private long dirtyFlags = -1;
    private final FrameLayout container;

    public AboutBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 2, INCLUDES, VIEW_IDS));
    }

    private AboutBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0,
                (TextView) bindings[1]);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting 1 makes hasPendingBindings report true until executeBindings resets it
                // to 0.
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
