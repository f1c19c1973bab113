/*
 * Abstract holder exposing the ViewFlipper of a layout. The protected constructor receives the
 * container, the loading text and the flipper from a subclass, and stores the flipper in a final
 * public field.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.databinding.ViewDataBinding;

public abstract class ViewFlipperBinding extends ViewDataBinding {

    public final ViewFlipper viewFlipper;

    protected ViewFlipperBinding(Object bindingComponent, View root, int localFieldCount, FrameLayout flFragmentContainer, TextView tvLoading, ViewFlipper viewFlipper) {
        super(bindingComponent, root, localFieldCount);
        this.viewFlipper = viewFlipper;
    }

}
