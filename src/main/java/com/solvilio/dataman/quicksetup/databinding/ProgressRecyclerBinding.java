/*
 * Abstract holder for a progress bar, a RecyclerView and a text view paired with the list. A
 * subclass looks these views up in its layout and passes them to the protected constructor. The
 * constructor stores each view in a final public field for callers to use directly.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ProgressRecyclerBinding extends ViewDataBinding {

    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;
    public final TextView emptyMessage;

    protected ProgressRecyclerBinding(Object bindingComponent, View root, int localFieldCount, ProgressBar progressBar, RecyclerView recyclerView, TextView emptyMessage) {
        super(bindingComponent, root, localFieldCount);
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.emptyMessage = emptyMessage;

    }

}
