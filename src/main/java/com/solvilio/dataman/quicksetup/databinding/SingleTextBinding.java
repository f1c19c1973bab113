/*
 * Abstract holder for a single text view; the subclass supplies the view found in its layout, and
 * the constructor keeps it in a final public field.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class SingleTextBinding extends ViewDataBinding {

    public final TextView proxyStateView;

    protected SingleTextBinding(Object bindingComponent, View root, int localFieldCount, TextView proxyStateView) {
        super(bindingComponent, root, localFieldCount);
        this.proxyStateView = proxyStateView;

    }

}
