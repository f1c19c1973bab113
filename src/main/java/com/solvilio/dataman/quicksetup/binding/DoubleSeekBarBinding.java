/*
 * Binds a fixed-point setting to a seek bar, a clickable value text and a label. Seek bar progress
 * is the value times 10^decimals less the scaled minimum, so the bar always starts at zero.
 * Dragging changes only the text until the touch ends, when the setting is written. Tapping the
 * text opens a number picker whose result updates the text, the bar and the setting together.
 * Setting changes flow back through refresh, and with a callback each write from the UI is
 * followed by an optional pause and a fetch request.
 */
package com.solvilio.dataman.quicksetup.binding;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.device.FixedPointSetting;
import com.solvilio.dataman.quicksetup.device.Setting;
import com.solvilio.dataman.quicksetup.util.NumberFormats;
import com.solvilio.dataman.quicksetup.util.NumberPickerDialogs;
import com.solvilio.dataman.quicksetup.util.UnitLookup;

public class DoubleSeekBarBinding implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, Detachable {
    private SeekBar seekBar;
    private TextView valueView;
    private TextView labelView;
    /**
     * Label text without the units suffix; used as the picker title when title is empty.
     */
    private String originalLabel;
    private String title;
    private final FixedPointSetting source;
    private Context context;
    private CameraFragment.RetryCallback callback;
    /**
     * Milliseconds to sleep on the calling thread before a fetch request; 0 or less skips the
     * pause.
     */
    private int delay;
    private String unitsLabel;

    public DoubleSeekBarBinding(Context context, SeekBar seekBar, TextView valueView, TextView labelView, FixedPointSetting source, String title, CameraFragment.RetryCallback callback) {
        this(context, seekBar, valueView, labelView, source, title, callback, 0);
    }

    public DoubleSeekBarBinding(Context context, SeekBar seekBar, TextView valueView, TextView labelView, FixedPointSetting source, String title, CameraFragment.RetryCallback callback, int delay) {
        this.context = context;
        this.seekBar = seekBar;
        this.valueView = valueView;
        this.labelView = labelView;
        // Read before the units suffix is appended below, so it holds the bare label.
        originalLabel = labelView.getText().toString();
        this.source = source;
        this.title = title;
        this.callback = callback;
        this.delay = delay;

        if (source != null) {
            valueView.setOnClickListener(this);

            unitsLabel = UnitLookup.getUnitLabel(context, this.source.getUnit());
            if (unitsLabel != null) {
                labelView.setText(labelView.getText() + " (" + unitsLabel + ")");
            }

            seekBar.setOnSeekBarChangeListener(this);
            // Example: min 0.5, max 2.5 and 1 decimal give 25 - 5 = 20 steps of 0.1.
            seekBar.setMax(scaledMax() - scaledMin());
            this.source.addListener(valueListener);
            // Runs after the seek bar listener is set, so setProgress here reaches
            // onProgressChanged, which only reformats the text.
            refresh();
        } else {
            labelView.setEnabled(false);
            seekBar.setEnabled(false);
            valueView.setText("0");
            valueView.setEnabled(false);
        }
    }

    private Setting.ChangeListener valueListener = new Setting.ChangeListener() {
        @Override
        public void onChanged(Setting<?> setting) {
            refresh();
        }
    };

    // The seek bar works in integer steps of 10^-decimals.
    private int scaledMax() {
        // Rounded, so a product landing just under a whole number, like 0.29 * 100, is not one
        // step low.
        return source != null ? (int)Math.round(source.getMax() * Math.pow(10.0, source.getDecimals())) : 0;
    }

    private int scaledMin() {
        return source != null ? (int)Math.round(source.getMin() * Math.pow(10.0, source.getDecimals())) : 0;
    }

    private int scaledValue() {
        return source != null ? (int) Math.round(source.getValue() * Math.pow(10.0, source.getDecimals())) : 0;
    }

    @Override
    public void detach() {
        if (source != null) {
            source.removeListener(valueListener);
        }
    }

    public void refresh() {
        if (source == null) {
            return;
        }
        valueView.setClickable(true);
        // Value 1.3 with min 0.5 and 1 decimal gives progress 13 - 5 = 8.
        seekBar.setProgress(scaledValue() - scaledMin());
        showValue(source.getValue());
    }

    @Override
    public void onClick(View v) {
        if (source == null) {
            return;
        }

        String actualTitle = (title.isEmpty()) ? originalLabel : title;
        NumberPickerDialogs.showDoublePickerDialog(context, actualTitle, unitsLabel,
                source.getValue(), source.getMin(), source.getMax(), newValue -> {
                    showValue(newValue);
                    // The same scaling as scaledValue, applied to the picked value before the
                    // setting is written.
                    seekBar.setProgress((int) (Math.round(Math.pow(10.0, source.getDecimals()) * newValue)- scaledMin()));
                    source.setValue(newValue);
                    if (callback != null) {
                        if (delay > 0) {
                            SystemClock.sleep(delay);
                        }
                        callback.onRequestFetch();
                    }
                });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (source != null) {
            // Runs for programmatic setProgress calls too, since fromUser is not checked. Progress
            // 8 with 1 decimal and min 0.5 shows 0.8 + 0.5 = 1.3.
            showValue(progress / Math.pow(10.0, source.getDecimals()) + source.getMin());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (source != null) {
            // The setting is written only here, once per drag, not on every progress step.
            double v = seekBar.getProgress() / Math.pow(10.0, source.getDecimals()) + source.getMin();
            source.setValue(v);
            if (callback != null) {
                if (delay > 0) {
                    SystemClock.sleep(delay);
                }
                callback.onRequestFetch();
            }
        }
    }

    private void showValue(double v) {
        valueView.setText(NumberFormats.decimalFormat.format(v));
    }
}
