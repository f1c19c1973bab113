/*
 * Binds a layout whose LinearLayout root holds a Toolbar and a FrameLayout with id
 * flFragmentContainer, and passes both to ToolbarBinding. mapBindings fills three slots: root at
 * 0, toolbar at 1, container at 2. The private constructor casts them, clears the root's tag,
 * stores this binding on the root and marks everything dirty. executeBindings only resets the
 * flag.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class ToolbarFragmentBinding extends ToolbarBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        VIEW_IDS.put(R.id.toolbar, 1);
        VIEW_IDS.put(R.id.flFragmentContainer, 2);
    }

    private long dirtyFlags = -1;
    private final LinearLayout rootLayout;

    public ToolbarFragmentBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 3, INCLUDES, VIEW_IDS));
    }

    private ToolbarFragmentBinding(DataBindingComponent component, View root, Object[] bindings) {
        // ToolbarBinding takes the container before the toolbar, so slot 2 is passed ahead of slot
        // 1.
        super(component, root, 0,
                (FrameLayout) bindings[2],
                (Toolbar) bindings[1]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting 1 makes hasPendingBindings return true until executeBindings runs and
                // resets it to 0.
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
