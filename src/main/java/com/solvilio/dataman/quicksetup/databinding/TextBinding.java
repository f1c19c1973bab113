/*
 * Abstract base that publishes one TextView as the public final field text, set once in the
 * constructor after ViewDataBinding is initialised with the component, root and local field count.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Provides access to text elements through databinding.
 */
public abstract class TextBinding extends ViewDataBinding {

    public final TextView text;

    protected TextBinding(Object component, View root, int localFieldCount, TextView text) {
        super(component, root, localFieldCount);
        this.text = text;
    }
}
