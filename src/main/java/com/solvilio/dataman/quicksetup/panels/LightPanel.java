/*
 * Binds the lighting controls (internal light toggle and intensity, brightfield toggle and
 * intensity, aimer checkbox) to device settings taken from a DeviceConfig. The constructor finds
 * the views and settings, then creates one binding per control, using fallbacks when settings are
 * missing. The brightfield group is hidden when its diffuse settings are absent. The internal
 * toggle is driven through the LightController passed in, while the brightfield toggle gets its
 * own LightController built around the diffuse light setting. release detaches all bindings and
 * should be called when the panel is discarded.
 */
package com.solvilio.dataman.quicksetup.panels;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.camera.LightController;
import com.solvilio.dataman.quicksetup.binding.FlagCheckBoxBinding;
import com.solvilio.dataman.quicksetup.binding.IntCheckBoxBinding;
import com.solvilio.dataman.quicksetup.binding.IntSeekBarBinding;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.IntSetting;

public class LightPanel {
    private CheckBox internalCheck;
    private TextView internalLabel;
    private SeekBar internalSeekBar;
    private TextView internalValue;

    private CheckBox brightfieldCheck;
    private TextView brightfieldLabel;
    private SeekBar brightfieldSeekBar;
    private TextView brightfieldValue;

    private CheckBox aimerCheck;
    private LinearLayout brightfieldGroup;

    private LightController lightController;

    private BoolSetting diffuseLight;
    private IntSetting diffuseIntensity;
    private IntSetting internalIntensity;
    private IntSetting darkfieldIntensity;
    private IntSetting aimerIntensity;

    private FlagCheckBoxBinding internalToggleBinding;
    private IntSeekBarBinding internalIntensityBinding;
    private FlagCheckBoxBinding brightfieldToggleBinding;
    private IntSeekBarBinding brightfieldIntensityBinding;
    private IntCheckBoxBinding aimerBinding;

    /**
     * The brightfield bindings are null when the brightfield group was hidden, hence the checks;
     * the internal and aimer bindings are always created by the constructor.
     */
    public void release () {
        internalToggleBinding.detach();
        internalIntensityBinding.detach();

        if ( brightfieldToggleBinding != null ) {
            brightfieldToggleBinding.detach();
        }

        if ( brightfieldIntensityBinding != null ) {
            brightfieldIntensityBinding.detach();
        }

        aimerBinding.detach();
    }

    public LightPanel(View container, DeviceConfig deviceConfig, LightController lightController, CameraFragment.RetryCallback callback) {
        this.lightController = lightController;

        internalCheck = container.findViewById(R.id.settings_light_internal);
        internalLabel = container.findViewById(R.id.internal_light_intensity_label);
        internalSeekBar = container.findViewById(R.id.seekbar_internal_intensity);
        internalValue = container.findViewById(R.id.seekbar_internal_intensity_value);

        brightfieldCheck = container.findViewById(R.id.settings_light_brightfield);
        brightfieldLabel = container.findViewById(R.id.brightfield_intensity_label);
        brightfieldSeekBar = container.findViewById(R.id.seekbar_brightfield_intensity);
        brightfieldValue = container.findViewById(R.id.seekbar_brightfield_intensity_value);

        aimerCheck = container.findViewById(R.id.settings_light_aimer);
        brightfieldGroup = container.findViewById(R.id.brightfield_group);

        diffuseLight = (BoolSetting)deviceConfig.getSetting("light.diffuse");
        diffuseIntensity = (IntSetting)deviceConfig.getSetting("light.diffuse.intensity");
        internalIntensity = (IntSetting)deviceConfig.getSetting("light.internal.intensity");
        darkfieldIntensity = (IntSetting)deviceConfig.getSetting("light.darkfield.intensity");
        aimerIntensity = (IntSetting)deviceConfig.getSetting("light.aimer");

        // The internal toggle acts on the shared light controller rather than on a single setting.
        internalToggleBinding = new FlagCheckBoxBinding(internalCheck, null, lightController, callback);
        // The slider is bound to the internal intensity when that setting exists, otherwise to the
        // darkfield intensity, which may itself be null.
        if ( internalIntensity != null ) {
            internalIntensityBinding = new IntSeekBarBinding(container.getContext(), internalSeekBar, internalValue, internalLabel, internalIntensity, "", callback);
        }
        else {
            internalIntensityBinding = new IntSeekBarBinding(container.getContext(), internalSeekBar, internalValue, internalLabel, darkfieldIntensity, "", callback);
        }

        // Brightfield controls appear only when both the diffuse on/off setting and its intensity
        // setting exist; otherwise the whole group is removed from layout with GONE.
        if ( diffuseLight != null && diffuseIntensity != null ) {
            // A new LightController is built around the diffuse setting, separate from the one
            // passed into this panel.
            brightfieldToggleBinding = new FlagCheckBoxBinding(brightfieldCheck, null, new LightController(deviceConfig, diffuseLight), callback);
            brightfieldIntensityBinding = new IntSeekBarBinding(container.getContext(), brightfieldSeekBar, brightfieldValue, brightfieldLabel, diffuseIntensity, "", callback);
        }
        else {
            brightfieldGroup.setVisibility(View.GONE);
        }

        // The last argument is the aimer setting's maximum, or 0 when the setting is absent, so
        // getMax is never called on null.
        aimerBinding = new IntCheckBoxBinding(aimerCheck, null, aimerIntensity, aimerIntensity != null ? aimerIntensity.getMax().intValue() : 0);
    }
}
