/*
 * Binds an integer setting to a seek bar, a clickable value text and a label. Seek bar progress is
 * the value less the setting's minimum, so a range of 10 to 50 gives progress 0 to 40. Dragging
 * changes only the text until release, when the setting is written. Tapping the text opens an
 * integer picker that updates the text, the bar and the setting together. Setting changes come
 * back through refresh, and with a callback each UI write is followed by an optional pause and a
 * fetch request.
 */
package com.solvilio.dataman.quicksetup.binding;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.device.IntSetting;
import com.solvilio.dataman.quicksetup.device.Setting;
import com.solvilio.dataman.quicksetup.util.NumberPickerDialogs;
import com.solvilio.dataman.quicksetup.util.UnitLookup;

public class IntSeekBarBinding implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, Detachable {
    private SeekBar seekBar;
    private TextView valueView;
    private TextView labelView;
    private String originalLabel;
    private String title;
    private final IntSetting source;
    private Context context;
    private CameraFragment.RetryCallback callback;
    /**
     * Milliseconds to sleep on the calling thread before a fetch request; 0 or less skips the
     * pause.
     */
    private int delay;
    private String unitsLabel;

    public IntSeekBarBinding(Context context, SeekBar seekBar, TextView valueView, TextView labelView, IntSetting source, String title, CameraFragment.RetryCallback callback) {
        this(context, seekBar, valueView, labelView, source, title, callback, 0);
    }

    public IntSeekBarBinding(Context context, SeekBar seekBar, TextView valueView, TextView labelView, IntSetting source, String title, CameraFragment.RetryCallback callback, int delay) {
        this.context = context;
        this.seekBar = seekBar;
        this.valueView = valueView;
        this.labelView = labelView;
        // Taken before the units suffix is added, so the picker title never includes it.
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
            seekBar.setMax(source.getMax() - source.getMin());

            this.source.addListener(valueListener);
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

    @Override
    public void detach() {
        if (source != null) {
            source.removeListener(valueListener);
        }
    }

    /**
     * For bounds that change after construction, since the constructor sets the range only once.
     * Progress is not re-derived here; refresh does that.
     */
    public void updateRange() {
        if (source != null) {
            seekBar.setMax(source.getMax() - source.getMin());
        }
    }

    public void refresh() {
        if (source == null) {
            return;
        }
        valueView.setClickable(true);
        // Value 25 with min 10 gives progress 15.
        seekBar.setProgress(source.getValue() - source.getMin());
        showValue(source.getValue());
    }

    @Override
    public void onClick(View v) {
        if (source == null) {
            return;
        }

        String actualTitle = (title.isEmpty()) ? originalLabel : title;
        NumberPickerDialogs.showIntegerPickerDialog(context, actualTitle, unitsLabel,
                source.getValue(), source.getMin(), source.getMax(), false, newValue -> {
                    showValue(newValue);
                    seekBar.setProgress(newValue - source.getMin());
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
            // Also runs on programmatic setProgress calls, such as those from refresh and the
            // picker. Progress 15 with min 10 shows 25.
            showValue(progress + source.getMin());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (source != null) {
            source.setValue(seekBar.getProgress() + source.getMin());
        }
        if (callback != null) {
            if (delay > 0) {
                SystemClock.sleep(delay);
            }
            callback.onRequestFetch();
        }
    }

    private void showValue(int v) {
        valueView.setText(String.valueOf(v));
    }
}
