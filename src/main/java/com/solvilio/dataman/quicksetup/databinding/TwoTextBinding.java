/*
 * Abstract holder for a date text view and a message text view; the constructor assigns by
 * position, so callers must pass the date view before the message view.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class TwoTextBinding extends ViewDataBinding {

    public final TextView dateView;
    public final TextView messageView;

    protected TwoTextBinding(Object bindingComponent, View root, int localFieldCount, TextView dateView, TextView messageView) {
        super(bindingComponent, root, localFieldCount);
        this.dateView = dateView;
        this.messageView = messageView;

    }

}
