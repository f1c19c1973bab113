/*
 * Presents an integer setting as a check box: checking writes checkedValue, unchecking writes 0,
 * and the box reads as checked for any value above zero. Setting change notifications re-sync the
 * box; with no setting the box and label are disabled.
 */
package com.solvilio.dataman.quicksetup.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.device.IntSetting;
import com.solvilio.dataman.quicksetup.device.Setting;

public class IntCheckBoxBinding implements View.OnClickListener, Detachable {
    private CheckBox checkBox;
    private TextView label;
    private final IntSetting source;
    /**
     * Value written when the box is checked; a value of 0 or less would read back as unchecked.
     */
    private int checkedValue;

    public IntCheckBoxBinding(CheckBox checkBox, TextView label, IntSetting source, int checkedValue) {
        this.checkBox = checkBox;
        this.label = label;
        this.source = source;
        this.checkedValue = checkedValue;

        if(source != null) {
            checkBox.setOnClickListener(this);
            refresh();
            this.source.addListener(valueListener);
        } else {
            checkBox.setEnabled(false);
            if (label != null) {
                label.setEnabled(false);
            }
        }
    }

    private Setting.ChangeListener valueListener = new Setting.ChangeListener() {
        @Override
        public void onChanged(Setting<?> setting) {
            refresh();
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
            // Negative values show unchecked, as 0 does. With checkedValue 3, a click writes 3,
            // which reads back as checked.
            checkBox.setChecked(source.getValue() > 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (source != null) {
            source.setValue(checkBox.isChecked() ? checkedValue : 0);
        }
    }
}
