package com.solvilio.dataman.quicksetup.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.camera.LightController;

/**
 * Binds a check box to a LightController. flag must not be null. With no lights, the box and label
 * are disabled and no listener is added.
 */
public class FlagCheckBoxBinding implements View.OnClickListener, Detachable {
    private CheckBox checkBox;
    private TextView label;
    private LightController flag;
    private CameraFragment.RetryCallback callback;

    public FlagCheckBoxBinding(CheckBox b, TextView c, LightController flag, CameraFragment.RetryCallback callback) {
        checkBox = b;
        label = c;
        this.flag = flag;
        this.callback = callback;

        // The light count is read once here. Refresh checks it again, but the click listener
        // exists only if lights were present at construction.
        if (flag.getLightCount() > 0) {
            checkBox.setOnClickListener(this);
            refresh();
            flag.addListener(flagListener);
        } else {
            checkBox.setEnabled(false);
            if (label != null) {
                label.setEnabled(false);
            }
        }
    }

    private LightController.LightChangeListener flagListener = new LightController.LightChangeListener() {
        @Override
        public void onLightChanged(boolean isOn) {
            refresh();
        }
    };

    @Override
    public void detach() {
        // Removes the listener even when none was added because there were no lights.
        flag.removeListener(flagListener);
    }

    public void refresh() {
        if (flag.getLightCount() > 0) {
            // Shows only the first light's state, while a click passes the box state to
            // setEnabled.
            checkBox.setChecked(flag.isFirstEnabled());
        }
    }

    @Override
    public void onClick(View v) {
        flag.setEnabled(checkBox.isChecked());
        if(callback != null) {
            callback.onRequestFetch();
        }
    }
}
