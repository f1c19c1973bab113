/*
 * Ties a check box to a LightController. Clicks pass the box's state to the controller's
 * setEnabled and then ask the callback, if any, to fetch. Light change notifications re-check the
 * box from the first light's state. Unlike the setting-based bindings, the fetch request follows
 * the click directly, not a change notification.
 */
package com.solvilio.dataman.quicksetup.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.camera.LightController;

/**
 * Binds a check box to a LightController. lights must not be null. With no lights, the box and label
 * are disabled and no listener is added.
 */
public class FlagCheckBoxBinding implements View.OnClickListener, Detachable {
    private CheckBox checkBox;
    private TextView label;
    private LightController lights;
    private CameraFragment.RetryCallback callback;

    public FlagCheckBoxBinding(CheckBox checkBox, TextView label, LightController lights, CameraFragment.RetryCallback callback) {
        this.checkBox = checkBox;
        this.label = label;
        this.lights = lights;
        this.callback = callback;

        // The light count, not a null check, decides the wiring, since the controller itself is
        // required.
        if (lights.getLightCount() > 0) {
            checkBox.setOnClickListener(this);
            refresh();
            lights.addListener(lightListener);
        } else {
            checkBox.setEnabled(false);
            if (label != null) {
                label.setEnabled(false);
            }
        }
    }

    private LightController.LightChangeListener lightListener = new LightController.LightChangeListener() {
        @Override
        public void onLightChanged(boolean isOn) {
            refresh();
        }
    };

    @Override
    public void detach() {
        // Runs even when no listener was added because there were no lights.
        lights.removeListener(lightListener);
    }

    public void refresh() {
        if (lights.getLightCount() > 0) {
            // Only the first light's state is shown, however many lights there are.
            checkBox.setChecked(lights.isFirstEnabled());
        }
    }

    @Override
    public void onClick(View v) {
        lights.setEnabled(checkBox.isChecked());
        if(callback != null) {
            callback.onRequestFetch();
        }
    }
}
