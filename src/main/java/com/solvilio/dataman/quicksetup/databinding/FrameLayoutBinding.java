/*
 * Abstract base for a binding built around a FrameLayout; it adds no fields, and its constructor
 * hands only the component, root and local field count to ViewDataBinding.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

/**
 * Provides access to frame layout elements through databinding.
 */
public abstract class FrameLayoutBinding extends ViewDataBinding {

    protected FrameLayoutBinding(Object component, View root, int localFieldCount, FrameLayout layout) {
        super(component, root, localFieldCount);
    }
}
