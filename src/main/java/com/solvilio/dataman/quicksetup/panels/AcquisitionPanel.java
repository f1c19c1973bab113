/*
 * Binds the acquisition controls (focus slider, auto-exposure checkbox, exposure and gain sliders)
 * to device settings looked up by key in a DeviceConfig. It keeps their enabled state and the
 * exposure condition in step with the lighting and regulation settings. The constructor looks up
 * each setting, registers listeners on the settings and on the light controller, and creates the
 * view bindings. release undoes every registration and detaches the bindings, so it must run once
 * the panel is discarded. The listeners share the panel's fields: auto-exposure and
 * auto-regulation changes re-evaluate which controls are enabled and trigger a resend or fetch,
 * while light changes pick an exposure condition in updateLightSource, resend the exposure value
 * and refresh its slider.
 */
package com.solvilio.dataman.quicksetup.panels;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.camera.LightController;
import com.solvilio.dataman.quicksetup.binding.CheckBoxBinding;
import com.solvilio.dataman.quicksetup.binding.Detachable;
import com.solvilio.dataman.quicksetup.binding.DoubleSeekBarBinding;
import com.solvilio.dataman.quicksetup.binding.IntSeekBarBinding;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.EnumSetting;
import com.solvilio.dataman.quicksetup.device.FixedPointSetting;
import com.solvilio.dataman.quicksetup.device.IntSetting;
import com.solvilio.dataman.quicksetup.device.Setting;

public class AcquisitionPanel {
    /**
     * Registered on the trigger type setting in the constructor and removed in release; its body
     * does nothing when the setting changes.
     */
    private Setting.ChangeListener emptyListener= setting -> {

    };

    /**
     * When auto exposure toggles, the current auto-regulation value is sent if that setting
     * exists; otherwise the callback is asked to fetch. After that, the exposure controls are
     * enabled only while auto exposure is off.
     */
    private Setting.ChangeListener autoExposureListener = new Setting.ChangeListener() {
        public void onChanged (Setting<?> setting) {
            if ( autoRegulation != null ) {
                autoRegulation.send();
            }
            else if ( callback != null ) {
                callback.onRequestFetch();
            }

            if ( autoExposure != null ) {
                setExposureEnabled(!autoExposure.getValue());
            }
        }
    };

    private LightController.LightChangeListener lightListener = new LightController.LightChangeListener() {
        @Override
        public void onLightChanged (boolean internalEnabled) {
            // The condition must be applied before send, so the exposure value that is sent
            // matches the new light source; the slider is refreshed afterwards to show the result.
            updateLightSource();

            if ( exposureParameter != null ) {
                exposureParameter.send();
            }

            exposureBinding.refresh();
        }
    };

    /**
     * Same sequence as lightListener, run when the external light setting changes.
     */
    private Setting.ChangeListener externalLightListener = new Setting.ChangeListener() {
        public void onChanged (Setting<?> setting) {
            updateLightSource();

            if ( exposureParameter != null ) {
                exposureParameter.send();
            }

            exposureBinding.refresh();
        }
    };

    /**
     * Auto regulation affects both exposure and gain enablement, and setExposureEnabled recomputes
     * both. A fetch is then requested so the UI reflects device-side values.
     */
    private Setting.ChangeListener autoRegulationListener = new Setting.ChangeListener() {
        public void onChanged (Setting<?> setting) {
            if ( autoExposure != null ) {
                setExposureEnabled(!autoExposure.getValue());
            }

            if ( callback != null ) {
                callback.onRequestFetch();
            }
        }
    };

    private LightController lightController;
    /**
     * Like the other settings below, this is found by key in the constructor and may be null; each
     * use below either checks for null or runs only after a check.
     */
    private BoolSetting autoRegulation;
    private CameraFragment.RetryCallback callback;

    private TextView focusLabel;
    private SeekBar focusSeekBar;
    private TextView focusValue;

    private CheckBox autoExposureCheck;
    private TextView exposureLabel;
    private SeekBar exposureSeekBar;
    private TextView exposureValue;

    private TextView gainLabel;
    private SeekBar gainSeekBar;
    private TextView gainValue;

    private EnumSetting triggerType;
    private IntSetting focusDistance;
    private FixedPointSetting focusPower;
    private BoolSetting autoExposure;

    private IntSetting exposureParameter;
    private IntSetting exposureGainParameter;
    private FixedPointSetting gainParameter;

    private BoolSetting externalLight;

    /**
     * Only one of the two focus bindings is created, chosen by whether focusPower exists; release
     * detaches whichever one is non-null.
     */
    private IntSeekBarBinding focusSliderBinding;
    private DoubleSeekBarBinding focusRangeBinding;

    private CheckBoxBinding autoExposureBinding;
    private IntSeekBarBinding exposureBinding;
    /**
     * Declared as Detachable because it holds either a DoubleSeekBarBinding or an
     * IntSeekBarBinding, depending on which gain setting exists.
     */
    private Detachable gainBinding;

    public AcquisitionPanel(View view, DeviceConfig deviceConfig, LightController lightController, CameraFragment.RetryCallback callback) {
        this.callback = callback;
        this.lightController = lightController;

        // Removed again in release; until then the controller keeps a reference to this panel
        // through the listener.
        this.lightController.addListener(lightListener);

        // The cast assumes the setting under this key is a BoolSetting; any other non-null type
        // throws ClassCastException.
        autoRegulation = (BoolSetting)deviceConfig.getSetting("camera.auto-regulation");
        if ( autoRegulation != null ) {
            autoRegulation.addListener(autoRegulationListener);
        }

        focusLabel = view.findViewById(R.id.acquisition_focus_label);
        focusSeekBar = view.findViewById(R.id.acquisition_seekbar_focus);
        focusValue = view.findViewById(R.id.acquisition_seekbar_focus_value);

        autoExposureCheck = view.findViewById(R.id.acquisition_exposure_auto);
        exposureLabel = view.findViewById(R.id.acquisition_exposure_label);
        exposureSeekBar = view.findViewById(R.id.acquisition_seekbar_exposure);
        exposureValue = view.findViewById(R.id.acquisition_seekbar_exposure_value);

        gainLabel = view.findViewById(R.id.acquisition_gain_label);
        gainSeekBar = view.findViewById(R.id.acquisition_seekbar_gain);
        gainValue = view.findViewById(R.id.acquisition_seekbar_gain_value);

        triggerType = (EnumSetting)deviceConfig.getSetting("trigger.type");
        if ( triggerType != null ) {
            triggerType.addListener(emptyListener);
        }

        focusDistance = (IntSetting)deviceConfig.getSetting("focus.distance");
        focusPower = (FixedPointSetting)deviceConfig.getSetting("focus.power");
        autoExposure = (BoolSetting)deviceConfig.getSetting("camera.exposure.auto");

        exposureParameter = (IntSetting)deviceConfig.getSetting("camera.exposure.exposure");
        exposureGainParameter = (IntSetting)deviceConfig.getSetting("camera.exposure.gain");
        gainParameter = (FixedPointSetting)deviceConfig.getSetting("camera.gain");
        externalLight = (BoolSetting)deviceConfig.getSetting("light.external");
        if ( externalLight != null ) {
            externalLight.addListener(externalLightListener);
        }

        // Focus power takes precedence: when present, a double-valued slider is bound to it;
        // otherwise an integer slider is bound to the focus distance.
        if ( focusPower == null ) {
            focusSliderBinding = new IntSeekBarBinding(view.getContext(), focusSeekBar, focusValue, focusLabel, focusDistance, "", callback, 100);

        }
        else {
            focusRangeBinding = new DoubleSeekBarBinding(view.getContext(), focusSeekBar, focusValue, focusLabel, focusPower, "", callback, 100);
        }

        // The checkbox binding is created even when autoExposure is null, in which case null is
        // passed as its setting.
        autoExposureBinding = new CheckBoxBinding(autoExposureCheck, null, autoExposure, null);
        if ( autoExposure != null ) {
            // The initial enabled state is set before the listener is attached, so the controls
            // match the current value without waiting for a change.
            setExposureEnabled(!autoExposure.getValue());
            autoExposure.addListener(autoExposureListener);
        }

        // Applies the exposure condition for the current lighting before the exposure slider
        // binding is created.
        updateLightSource();

        exposureBinding = new IntSeekBarBinding(view.getContext(), exposureSeekBar, exposureValue, exposureLabel, exposureParameter, "", callback);
        // Gain prefers the fixed-point camera gain; if that is absent, the slider falls back to
        // the integer exposure gain setting.
        if ( gainParameter != null ) {
            gainBinding = new DoubleSeekBarBinding(view.getContext(), gainSeekBar, gainValue, gainLabel, gainParameter, "", callback);
        }
        else {
            gainBinding = new IntSeekBarBinding(view.getContext(), gainSeekBar, gainValue, gainLabel, exposureGainParameter, "", callback);
        }

        // Auto focus is read only once here and has no listener, so later changes to it do not
        // re-enable or disable the focus controls.
        BoolSetting autoFocus = (BoolSetting)deviceConfig.getSetting("camera.auto-focus");
        if ( autoFocus != null && autoFocus.getValue() ) {
            focusSeekBar.setEnabled(false);
            focusValue.setEnabled(false);
            focusLabel.setEnabled(false);
        }
    }

    /**
     * Does nothing unless both the exposure and external light settings exist. Priority: any
     * internal light enabled gives "internal", else external light on gives "external", else
     * "none". For example, internal lights off with external on applies "external".
     */
    private void updateLightSource() {
        if ( exposureParameter != null && externalLight != null) {
            if ( lightController.isAnyEnabled() ) {
                exposureParameter.applyCondition("internal");
            }
            else if ( externalLight != null && externalLight.getValue() ) {
                exposureParameter.applyCondition("external");
            }
            else {
                exposureParameter.applyCondition("none");
            }
        }
    }

    /**
     * Reverses the constructor's registrations so the settings and controller stop calling back
     * into this panel.
     */
    public void release() {
        lightController.removeListener(lightListener);

        if ( externalLight != null ) {
            externalLight.removeListener(externalLightListener);
        }

        if ( triggerType != null ) {
            triggerType.removeListener(emptyListener);
        }

        if ( focusSliderBinding != null ) {
            focusSliderBinding.detach();
        }

        if ( focusRangeBinding != null ) {
            focusRangeBinding.detach();
        }

        autoExposureBinding.detach();
        if ( autoExposure != null ) {
            autoExposure.removeListener(autoExposureListener);
        }

        autoExposureBinding.detach();
        exposureBinding.detach();
        gainBinding.detach();

        if ( autoRegulation != null ) {
            autoRegulation.removeListener(autoRegulationListener);
        }
    }

    /**
     * The gain controls follow auto regulation rather than the argument: they are enabled only
     * while auto regulation is off, and they are left untouched when that setting is absent.
     */
    private void setExposureEnabled(boolean enabled) {
        exposureLabel.setEnabled(enabled);
        exposureSeekBar.setEnabled(enabled);
        exposureValue.setEnabled(enabled);

        if ( autoRegulation != null ) {
            gainSeekBar.setEnabled(!autoRegulation.getValue());
            gainLabel.setEnabled(!autoRegulation.getValue());
            gainValue.setEnabled(!autoRegulation.getValue());
        }
    }
}
