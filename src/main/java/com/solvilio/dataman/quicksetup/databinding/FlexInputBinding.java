/*
 * Abstract base exposing an input EditText, a ProgressBar, a label TextView and a FlexboxLayout as
 * public final fields, set once by the constructor for a concrete binding to supply.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;

/**
 * Provides access to flexInput elements through databinding.
 */
public abstract class FlexInputBinding extends ViewDataBinding {

    public final EditText input;
    public final ProgressBar progress;
    public final TextView label;
    public final FlexboxLayout flexLayout;

    protected FlexInputBinding(Object component, View root, int count, EditText input, ProgressBar progress,
                               TextView label, FlexboxLayout flexCheckLayout) {
        super(component, root, count);
        this.input = input;
        this.progress = progress;
        this.label = label;
        // The flexCheckLayout argument is published under the name flexLayout.
        this.flexLayout = flexCheckLayout;
    }
}
