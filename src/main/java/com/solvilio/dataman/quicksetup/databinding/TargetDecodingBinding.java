/*
 * Binds a layout with a ConstraintLayout root holding an image, a status text, a divider view and
 * a ListView, and hands them to OptionsListBinding. mapBindings fills five slots, with the root at
 * 0. The private constructor casts slots 1, 4, 2 and 3 into the image, list, title and divider
 * parameters. invalidateAll marks the binding dirty and schedules a rebind, and executeBindings
 * only clears the flag since no variables are bound.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class TargetDecodingBinding extends OptionsListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        VIEW_IDS.put(R.id.ivTargetDecoding, 1);
        VIEW_IDS.put(R.id.tvStatus, 2);
        // The divider is mapped and cast, though OptionsListBinding keeps no field for it.
        VIEW_IDS.put(R.id.vTopDivider, 3);
        VIEW_IDS.put(R.id.lvOptions, 4);
    }

    private long dirtyFlags = -1;
    /**
     * Used only to clear its tag in the constructor.
     */
    private final ConstraintLayout rootLayout;

    public TargetDecodingBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 5, INCLUDES, VIEW_IDS));
    }

    private TargetDecodingBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0,
                (ImageView) bindings[1],
                (ListView) bindings[4],
                (TextView) bindings[2],
                (View) bindings[3]);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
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
