/*
 * Binds a layout whose FrameLayout root contains an inner FrameLayout with id flFragmentContainer,
 * and passes that inner view to FrameLayoutBinding. mapBindings returns two slots, the root at 0
 * and flFragmentContainer at 1. The private constructor casts them, tags the root with this
 * binding and requests a rebind. executeBindings sets no view values and only clears the pending
 * flag.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class FragmentContainerBinding extends FrameLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        VIEW_IDS.put(R.id.flFragmentContainer, 1);
    }

    private long dirtyFlags = -1;
    private final FrameLayout container;

    public FragmentContainerBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 2, INCLUDES, VIEW_IDS));
    }

    private FragmentContainerBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0,
                (FrameLayout) bindings[1]);
        this.container = (FrameLayout) bindings[0];
        // Clears the root's tag after mapping, and setRootTag then records this binding on the
        // root view.
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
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
