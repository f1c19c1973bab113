/*
 * Abstract holder for a RecyclerView and a text view paired with it. A subclass looks both up in
 * its layout, and the protected constructor keeps them in final public fields that callers use
 * directly.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerTextBinding extends ViewDataBinding {

    public final RecyclerView historyList;
    public final TextView emptyHistoryView;

    protected RecyclerTextBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView historyList, TextView emptyHistoryView) {
        super(bindingComponent, root, localFieldCount);
        this.historyList = historyList;
        this.emptyHistoryView = emptyHistoryView;

    }

}
