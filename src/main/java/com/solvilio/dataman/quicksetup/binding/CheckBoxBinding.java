/*
 * Keeps a check box and a boolean setting in step both ways: clicks write the box's state to the
 * setting, and change notifications from the setting re-check the box. With no setting, the box
 * and the optional label are disabled and nothing is wired. Callers use detach to make the setting
 * drop this binding's listener.
 */
package com.solvilio.dataman.quicksetup.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.Setting;

public class CheckBoxBinding implements View.OnClickListener, Detachable {
    private CheckBox checkBox;
    private TextView label;
    private final BoolSetting source;
    /**
     * Optional; when null, setting changes only re-sync the box and no fetch is requested.
     */
    private CameraFragment.RetryCallback callback;

    public CheckBoxBinding(CheckBox checkBox, TextView label, BoolSetting source) {
        this(checkBox, label, source, null);
    }

    public CheckBoxBinding(CheckBox checkBox, TextView label, BoolSetting source, CameraFragment.RetryCallback callback) {
        this.checkBox = checkBox;
        this.label = label;
        this.source = source;
        this.callback = callback;

        if (source != null) {
            checkBox.setOnClickListener(this);
            // Syncs the box before listening, so it shows the current value from the start.
            refresh();
            this.source.addListener(valueListener);
        } else {
            checkBox.setEnabled(false);
            if (label != null) {
                label.setEnabled(false);
            }
        }
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private Setting.ChangeListener valueListener = new Setting.ChangeListener() {
        @Override
        public void onChanged(Setting<?> setting) {
            refresh();
            if (callback != null) {
                callback.onRequestFetch();
            }
        }
    };

    @Override
    public void detach() {
        if (source != null) {
            source.removeListener(valueListener);
        }
    }

    public void refresh() {
        if (source != null) {
            checkBox.setChecked(source.getValue());
        }
    }

    @Override
    public void onClick(View v) {
        if (source != null) {
            source.setValue(checkBox.isChecked());
        }
    }
}
