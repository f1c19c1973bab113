/*
 * Abstract holder giving callers typed access to a button and a text view of one layout; a
 * subclass finds both views and passes them to the protected constructor, which stores each once
 * in a final public field.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ButtonTextBinding extends ViewDataBinding {

    public final Button updateButton;
    public final TextView descriptionView;

    protected ButtonTextBinding(Object bindingComponent, View root, int localFieldCount, Button updateButton, TextView descriptionView) {
        super(bindingComponent, root, localFieldCount);
        this.updateButton = updateButton;
        this.descriptionView = descriptionView;

    }

}
