/*
 * Abstract holder for three text views for the date, device and string of a read. The constructor
 * assigns its arguments by position, so subclasses must pass the views in exactly that order.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ThreeTextBinding extends ViewDataBinding {

    public final TextView readDateView;
    public final TextView readDeviceView;
    public final TextView readStringView;

    protected ThreeTextBinding(Object bindingComponent, View root, int localFieldCount, TextView readDateView, TextView readDeviceView, TextView readStringView) {
        super(bindingComponent, root, localFieldCount);
        this.readDateView = readDateView;
        this.readDeviceView = readDeviceView;
        this.readStringView = readStringView;

    }

}
