package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Provides access to device list elements through databinding.
 */
public abstract class DeviceListBinding extends ViewDataBinding {

    public final FrameLayout container;
    public final RelativeLayout rebootModeLayout;
    public final RecyclerView deviceList;
    public final TextView statusText, messageText, wifiInfoText;

    /**
     * rebootProgress is accepted but not stored. The last three text views are stored as
     * statusText, messageText and wifiInfoText, in that order.
     */
    protected DeviceListBinding(Object component, View root, int count, FrameLayout container,
                                ProgressBar rebootProgress, RelativeLayout rebootModeLayout, RecyclerView deviceList,
                                TextView status, TextView message, TextView wifiInfo) {
        super(component, root, count);
        this.container = container;
        this.rebootModeLayout = rebootModeLayout;
        this.deviceList = deviceList;
        statusText = status;
        messageText = message;
        wifiInfoText = wifiInfo;
    }

}
