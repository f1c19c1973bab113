/*
 * Binds the device list screen's layout, whose FrameLayout root holds seven id-bearing views, and
 * hands them to DeviceListBinding's public fields. mapBindings fills an eight-slot array, with the
 * root at slot 0 and each id at the slot VIEW_IDS gives it. The private constructor casts those
 * slots into the parent's positional parameters. Construction ends by marking the binding dirty
 * and requesting a rebind; with no bound variables, executeBindings only clears the flag.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.dataman.quicksetup.R;

public class DeviceListFragmentBinding extends DeviceListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        // Slot numbers here must match the casts in the private constructor: slots 1 through 7 for
        // the ids plus slot 0 for the root give the array size 8 passed to mapBindings.
        VIEW_IDS.put(R.id.rvDevices, 1);
        VIEW_IDS.put(R.id.tvWifiInfo, 2);
        VIEW_IDS.put(R.id.flMxMode, 3);
        VIEW_IDS.put(R.id.tvMxModeMessage, 4);
        VIEW_IDS.put(R.id.rlRebootMode, 5);
        VIEW_IDS.put(R.id.pbRebootMode, 6);
        VIEW_IDS.put(R.id.tvRebootModeMessage, 7);
    }

    /**
     * Guarded by this binding's monitor; invalidateAll replaces the initial -1 with 1 before
     * construction finishes, and executeBindings sets it to 0.
     */
    private long dirtyFlags = -1;
    private final FrameLayout rootLayout;

    public DeviceListFragmentBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 8, INCLUDES, VIEW_IDS));
    }

    private DeviceListFragmentBinding(DataBindingComponent component, View root, Object[] bindings) {
        // Positional mapping to DeviceListBinding: flMxMode (3) is the container, pbRebootMode (6)
        // the progress bar, rlRebootMode (5) rebootModeLayout and rvDevices (1) deviceList. Then
        // tvMxModeMessage (4) is status, tvRebootModeMessage (7) message and tvWifiInfo (2)
        // wifiInfo.
        super(component, root, 0,
                (FrameLayout) bindings[3],
                (ProgressBar) bindings[6],
                (RelativeLayout) bindings[5],
                (RecyclerView) bindings[1],
                (TextView) bindings[4],
                (TextView) bindings[7],
                (TextView) bindings[2]);
        this.rootLayout = (FrameLayout) bindings[0];
        // Clears the root's tag after mapping, and setRootTag then records this binding on the
        // root view.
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
