/*
 * Abstract base exposing a Toolbar as the non-null public field toolbar; the flFragmentContainer
 * FrameLayout argument is accepted but kept in no field.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ToolbarBinding extends ViewDataBinding {
    protected ToolbarBinding(Object component, View root, int localFieldCount, FrameLayout flFragmentContainer, Toolbar
            toolbar) {
        super(component, root, localFieldCount);
        this.toolbar = toolbar;
    }

    /**
     * Assigned once, in the constructor.
     */
    @NonNull
    public final Toolbar toolbar;
}
