/*
 * Wires the light settings panel's external-light checkbox, intensity seek bar and high-frequency
 * flash checkbox to their device settings through binding objects. The constructor looks up the
 * views and settings, creates one binding per control and registers a listener with the passed-in
 * LightController. That listener disables the flash checkbox whenever a light is enabled. release
 * unregisters that listener and detaches all three bindings, so it belongs at the end of the
 * panel's life.
 */
package com.solvilio.dataman.quicksetup.panels;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.binding.CheckBoxBinding;
import com.solvilio.dataman.quicksetup.binding.FlagCheckBoxBinding;
import com.solvilio.dataman.quicksetup.binding.IntSeekBarBinding;
import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.camera.LightController;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.IntSetting;

/**
 * Controller for Light settings panel.
 */
public class LightSettingsController {

    private BoolSetting externalLightSetting, highFrequencySetting;
    private IntSetting intensitySetting;
    private CheckBox externalLightCheck, flashCheck;
    private TextView intensityLabel, intensityValue;
    private SeekBar intensitySeekBar;
    private FlagCheckBoxBinding externalLightControl;
    private IntSeekBarBinding intensityControl;
    private CheckBoxBinding flashControl;
    private LightController lightController;

    public LightSettingsController(View view, DeviceConfig config, LightController lc, CameraFragment.RetryCallback retry) {
        lightController = lc;
        lightController.addListener(lightListener);

        externalLightCheck = view.findViewById(R.id.settings_light_external);
        intensityLabel = view.findViewById(R.id.external_light_intensity_label);
        intensitySeekBar = view.findViewById(R.id.seekbar_external_intensity);
        intensityValue = view.findViewById(R.id.seekbar_external_intensity_value);
        flashCheck = view.findViewById(R.id.settings_light_highfreqflash);

        // Each cast throws ClassCastException if the config holds a different setting type under
        // that key.
        externalLightSetting = (BoolSetting) config.getSetting("light.external");
        intensitySetting = (IntSetting) config.getSetting("light.external.intensity");
        highFrequencySetting = (BoolSetting) config.getSetting("light.high-frequency");

        // This binding gets its own LightController, built from the config and
        // externalLightSetting, separate from the lc that the listener is registered on.
        externalLightControl = new FlagCheckBoxBinding(externalLightCheck, null,
                new LightController(config, externalLightSetting), retry);
        intensityControl = new IntSeekBarBinding(view.getContext(), intensitySeekBar, intensityValue, intensityLabel,
                intensitySetting, "", retry);
        flashControl = new CheckBoxBinding(flashCheck, null, highFrequencySetting);

        // Sets the starting state here, because the listener only reacts to later changes.
        if (lightController.isAnyEnabled()) {
            flashCheck.setEnabled(false);
        }
    }

    public void release(){
        // Unregisters first, so the controller no longer calls into this panel's flash checkbox
        // once the bindings are detached.
        lightController.removeListener(lightListener);
        externalLightControl.detach();
        intensityControl.detach();
        flashControl.detach();
    }

    private LightController.LightChangeListener lightListener = new LightController.LightChangeListener() {
        @Override
        public void onLightChanged(boolean isEnabled) {
            // Flash is available only while no light is enabled: true disables the checkbox and
            // false enables it.
            flashCheck.setEnabled(!isEnabled);
        }
    };

}
