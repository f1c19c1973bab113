/*
 * Binds the statistics layout, a TableLayout root with nine TextViews for totals and counters, and
 * passes them to StatisticsBaseBinding. mapBindings fills ten slots, with the root at 0 and each
 * id at its VIEW_IDS slot. The private constructor casts slots into the parent's parameters in an
 * order that differs from the slot numbering. The constructor ends by marking the binding dirty
 * and requesting a rebind; executeBindings sets no text and only clears the flag.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class StatisticsBinding extends StatisticsBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        // Nine ids in slots 1 to 9 plus the root at slot 0 give the size 10 passed to mapBindings.
        VIEW_IDS.put(R.id.tvTotalTriggers, 1);
        VIEW_IDS.put(R.id.tvTotalReads, 2);
        VIEW_IDS.put(R.id.tvTotalReadPercent, 3);
        VIEW_IDS.put(R.id.tvTotalNoReads, 4);
        VIEW_IDS.put(R.id.tvTotalNoReadsPercent, 5);
        VIEW_IDS.put(R.id.tvBufferOverflow, 6);
        VIEW_IDS.put(R.id.tvTriggerOverrun, 7);
        VIEW_IDS.put(R.id.tvPassedValidations, 8);
        VIEW_IDS.put(R.id.tvFailedValidation, 9);
    }

    private long dirtyFlags = -1;
    private final TableLayout statisticsTable;

    public StatisticsBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 10, INCLUDES, VIEW_IDS));
    }

    private StatisticsBinding(DataBindingComponent component, View root, Object[] bindings) {
        // Slots are passed in the order 6, 9, 8, 4, 5, 3, 2, 1, 7, so buffer overflow comes first
        // and trigger overrun last; a new id must be cast at the matching parameter position.
        super(component, root, 0,
                (TextView) bindings[6],
                (TextView) bindings[9],
                (TextView) bindings[8],
                (TextView) bindings[4],
                (TextView) bindings[5],
                (TextView) bindings[3],
                (TextView) bindings[2],
                (TextView) bindings[1],
                (TextView) bindings[7]);
        this.statisticsTable = (TableLayout) bindings[0];
        this.statisticsTable.setTag(null);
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
