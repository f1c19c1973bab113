/*
 * Drives the trigger, live image, brightness, focus, tune and train-code buttons by sending text
 * commands over the device session. Button enabled and selected states are updated from command
 * replies, setting changes and training broadcasts. The extra buttons and the setting listeners
 * are wired only when a device config exists with mount type 0; other mount types get those
 * buttons disabled. The common pattern is disableControls before sending a command, then
 * refreshControls in the reply to recompute states from trigger type, auto exposure, focus
 * distance and device type. unbind removes the setting listeners and the broadcast receiver.
 */
package com.solvilio.dataman.quicksetup.panels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.EnumSetting;
import com.solvilio.dataman.quicksetup.device.IntSetting;
import com.solvilio.dataman.quicksetup.device.Setting;
import com.solvilio.dataman.quicksetup.device.StringSetting;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.PreferencesUtil;
import com.solvilio.dataman.sdk.DataManSession;

import java.lang.ref.WeakReference;

public class TriggerPanel {
    /**
     * Used to switch between the live view and scanning view, and to get the activity for
     * broadcast registration.
     */
    private CameraFragment host;

    private DeviceSession session;

    private Button triggerButton;
    private Button liveImageButton;
    private Button brightnessButton;
    private Button focusButton;
    private Button tuneButton;
    private Button trainCodeButton;
    private EnumSetting triggerType;
    private IntSetting focusDistance;
    private IntSetting exposureParameter;
    private BoolSetting autoExposure;
    private StringSetting deviceType;
    private TrainingResultReceiver trainingReceiver;

    /**
     * Holds the panel only weakly, so the registered receiver does not keep it reachable;
     * broadcasts that arrive after the panel is collected are dropped.
     */
    private static class TrainingResultReceiver extends BroadcastReceiver {
        private WeakReference<TriggerPanel> ownerRef;
        public TrainingResultReceiver(TriggerPanel owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra returns null when the extra is missing; onTrainingResult then treats
            // null as trained, since it is not equal to "Untrained".
            String data = intent.getStringExtra("result");
            TriggerPanel panel = ownerRef.get();
            if ( panel != null) {
                panel.onTrainingResult(data);
            }
        }
    }

    /**
     * Press-and-hold trigger: down sends TRIGGER ON, up performs a click and sends TRIGGER OFF,
     * and cancel sends TRIGGER OFF without a click. These events are consumed; other actions, and
     * any other view, return false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view == triggerButton) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    startTrigger();
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                    stopTrigger();
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopTrigger();
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Toggles live mode by the button's selected state. Not selected: enter the live state, and
     * ask the host to show the live view only if the session is not already live. Selected: leave
     * live mode.
     */
    private View.OnClickListener liveImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ( view == liveImageButton ) {
                DataManSession session = TriggerPanel.this.session.getSession();
                if(!liveImageButton.isSelected()) {
                    setLiveActive();
                    if(!session.isLiveImageEnabled()) {
                        liveImageButton.setEnabled(true);
                        host.showLiveView();
                    }
                } else {
                    onLiveStopped(session);
                }
            }
        }
    };

    /**
     * Disables every button except live image and marks that one selected with the "on" drawable;
     * refreshControls reverses this.
     */
    private void setLiveActive() {
        trainCodeButton.setEnabled(false);
        brightnessButton.setEnabled(false);
        tuneButton.setEnabled(false);
        focusButton.setEnabled(false);
        triggerButton.setEnabled(false);
        liveImageButton.setSelected(true);
        liveImageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toggle_button_on, 0, 0, 0);
    }

    /**
     * The exposure setting is resent in the reply whether or not the command failed, and the
     * controls are then restored.
     */
    private View.OnClickListener brightnessListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            disableControls();
            session.getSession().sendCommand("TRAIN.BRIGHT ON", (session, response) -> {
                response.getException();
                if ( exposureParameter != null ) {
                    exposureParameter.send();
                }
                refreshControls();
            });
        }
    };

    /**
     * Same pattern as brightness, but the focus distance setting is resent after the reply.
     */
    private View.OnClickListener focusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            disableControls();
            session.getSession().sendCommand("TRAIN.FOCUS ON", (session, response) -> {
                response.getException();
                if ( focusDistance != null ) {
                    focusDistance.send();
                }
                refreshControls();
            });
        }
    };

    /**
     * Sends ON or OFF based on the button's selection, but does not change the selection here; the
     * selection is updated from the device in onTrainingResult or refreshTrainingStatus.
     */
    private View.OnClickListener trainCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            disableControls();
            if (!trainCodeButton.isSelected()) {
                session.getSession().sendCommand("TRAIN.CODE ON", null, 180000, false, (session, response) -> {
                    response.getException();
                    refreshControls();
                });
            } else {
                session.getSession().sendCommand("TRAIN.CODE OFF", null, 180000, false, (session, response) -> {
                    response.getException();
                    refreshControls();
                });
            }
        }
    };

    /**
     * While tuning, the click cancels, and the reply resets the button whatever the result.
     * Otherwise it starts tuning; on success every other control stays disabled and only tune is
     * enabled, now labelled as cancel, while a failure restores all controls.
     */
    private View.OnClickListener tuneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (tuneButton.isSelected()) {
                session.getSession().sendCommand("TUNE.CANCEL", (session, response) -> {
                    tuneButton.setText(R.string.tune);
                    tuneButton.setSelected(false);
                    refreshControls();
                });
            } else {
                disableControls();
                session.getSession().sendCommand("TUNE.START", (session, response) -> {
                    if (response.getException() == null) {
                        tuneButton.setText(R.string.cancelTuning);
                        tuneButton.setSelected(true);
                        tuneButton.setEnabled(true);
                    } else {
                        refreshControls();
                    }
                });
            }
        }
    };

    /**
     * The trigger type value is a string parsed as an int (NumberFormatException if it is not
     * numeric); the mode defaults to 0 when the setting is absent. Train code is enabled unless
     * the mode is 1 or 2. For mount type 0, brightness is enabled only when auto exposure exists
     * and is off.
     */
    private Setting.ChangeListener triggerTypeListener = new Setting.ChangeListener() {
        @Override
        public void onChanged(Setting<?> setting) {
            int mode = 0;
            if (triggerType != null) {
                mode = Integer.parseInt((String) triggerType.getValue());
            }

            trainCodeButton.setEnabled(mode != 1 && mode != 2);
            // This listener is registered only when a device config exists, so getDeviceConfig is
            // non-null here.
            if(session.getDeviceConfig().getMountType() == 0) {
                if (autoExposure != null) {
                    brightnessButton.setEnabled(!autoExposure.getValue());
                } else {
                    brightnessButton.setEnabled(false);
                }
            }
        }
    };

    private Setting.ChangeListener autoExposureListener = new Setting.ChangeListener() {
        public void onChanged (Setting<?> setting) {
            if ( session.getDeviceConfig().getMountType() == 0 ) {
                if (autoExposure != null) {
                    brightnessButton.setEnabled(!autoExposure.getValue());
                } else {
                    brightnessButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * Selecting page index 1 stops the trigger, releasing the pressed state and sending TRIGGER
     * OFF, so a held trigger does not stay on after the page changes; the other callbacks do
     * nothing.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled (int i, float v, int i1) {
        }

        @Override
        public void onPageSelected (int i) {
            if ( i == 1 ) {
                stopTrigger();
            }
        }

        @Override
        public void onPageScrollStateChanged (int i) {
        }
    };

    /**
     * The receiver is unregistered only while the host still has an activity. Clearing the field
     * makes a second call skip it.
     */
    public void unbind() {
        if ( triggerType != null ) {
            triggerType.removeListener(triggerTypeListener);
        }

        if ( autoExposure != null ) {
            autoExposure.removeListener(autoExposureListener);
        }

        if ( host.getActivity() != null && trainingReceiver != null ) {
            LocalBroadcastManager.getInstance(host.getActivity()).unregisterReceiver(trainingReceiver);
            trainingReceiver = null;
        }
    }

    /**
     * Reapplies the live state if the session is live; otherwise it recomputes the normal button
     * states.
     */
    public void refresh () {
        if ( session.getSession().isLiveImageEnabled() ) {
            setLiveActive();
        }
        else {
            refreshControls();
        }
    }

    /**
     * Asks the device for tuning status and resets the tune button only when the reply is exactly
     * "OFF". Any code other than exactly "Untrained" marks the train button as selected with the
     * untrain label.
     */
    private void onTrainingResult(String trainedcode) {
        session.getSession().sendCommand("GET TUNE.STATUS", (session, response) -> {
            String status = response.getText();
            if ("OFF".equals(status)) {
                tuneButton.setText(R.string.tune);
                tuneButton.setSelected(false);
                refreshControls();
            }
        });

        if (!"Untrained".equals(trainedcode)) {
            trainCodeButton.setText(R.string.untrainCode);
            trainCodeButton.setSelected(true);
        } else {
            trainCodeButton.setText(R.string.trainCode);
            trainCodeButton.setSelected(false);
        }
    }

    public TriggerPanel(View panel, DeviceSession session, CameraFragment.RetryCallback callback, CameraFragment host) {
        this.host = host;
        this.session = session;

        triggerButton = panel.findViewById(R.id.trigger);
        liveImageButton = panel.findViewById(R.id.live_image);
        brightnessButton = panel.findViewById(R.id.opt_brightness);
        focusButton = panel.findViewById(R.id.opt_focus);
        tuneButton = panel.findViewById(R.id.tune);
        trainCodeButton = panel.findViewById(R.id.train_code);

        triggerButton.setOnTouchListener(touchListener);
        liveImageButton.setOnClickListener(liveImageListener);
        // The live image button's availability comes from a stored preference, both here and in
        // refreshControls.
        liveImageButton.setEnabled(PreferencesUtil.isImageOrRoadRunnerEnabled(liveImageButton.getContext()));

        // Without a device config, no buttons beyond trigger and live image are wired, and no setting
        // listeners are added.
        if(session.getDeviceConfig() != null) {
            if (session.getDeviceConfig().getMountType() == 0) {
                brightnessButton.setOnClickListener(brightnessListener);
                focusButton.setOnClickListener(focusListener);
                tuneButton.setOnClickListener(tuneListener);
                trainCodeButton.setOnClickListener(trainCodeListener);

                // Register a receiver for device training result broadcasts
                trainingReceiver = new TrainingResultReceiver(this);
                // Requires the host to be attached to an activity at this point.
                LocalBroadcastManager.getInstance(host.getActivity()).registerReceiver(trainingReceiver, new IntentFilter("ACTION_TRAINING_RESULT_RECEIVED"));

                if (session.getSession().isLiveImageEnabled()) {
                    // Runs liveImageListener: the button is not yet selected, so setLiveActive
                    // runs, and because the session is already live, showLiveView is not called.
                    liveImageButton.callOnClick();
                }

                triggerType = (EnumSetting) session.getDeviceConfig().getSetting("trigger.type");
                if (triggerType != null) {
                    triggerType.addListener(triggerTypeListener);
                }

                focusDistance = ((IntSetting) session.getDeviceConfig().getSetting("focus.distance"));
                exposureParameter = ((IntSetting) session.getDeviceConfig().getSetting("camera.exposure.exposure"));
                autoExposure = ((BoolSetting) session.getDeviceConfig().getSetting("camera.exposure.auto"));
                if (autoExposure != null) {
                    autoExposure.addListener(autoExposureListener);
                }
                deviceType = ((StringSetting) session.getDeviceConfig().getSetting("device.type"));
                // This clears the live selection that callOnClick set, which is why the live state
                // is reapplied below.
                refreshControls();
            } else {
                brightnessButton.setEnabled(false);
                focusButton.setEnabled(false);
                tuneButton.setEnabled(false);
                trainCodeButton.setEnabled(false);
            }

            // Runs for every mount type, so a live session always starts in the live state.
            if (session.getSession().isLiveImageEnabled()) {
                setLiveActive();
            }

            // Sync tune and train-code state from the device, which may differ from the button
            // defaults.
            refreshTrainingStatus();
        }
    }

    /**
     * Disables all six buttons, including trigger and live image, while a command is pending.
     */
    private void disableControls () {
        trainCodeButton.setEnabled(false);
        tuneButton.setEnabled(false);
        brightnessButton.setEnabled(false);
        focusButton.setEnabled(false);
        liveImageButton.setEnabled(false);
        triggerButton.setEnabled(false);
    }

    /**
     * Trigger is always enabled, and live image follows the preference and is unselected. For
     * mount type 0, train code is enabled unless the mode is 1 or 2, and brightness is enabled if
     * the mode is not 1 or 2 or auto exposure is off. For example, mode 1 with auto exposure off
     * disables train code but enables brightness. Focus requires a focus distance setting, and
     * tune requires a supported device type.
     */
    private void refreshControls() {
        triggerButton.setEnabled(true);
        liveImageButton.setEnabled(PreferencesUtil.isImageOrRoadRunnerEnabled(liveImageButton.getContext()));
        liveImageButton.setSelected(false);
        liveImageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toggle_button_off, 0, 0, 0);

        if ( session.getDeviceConfig() != null && session.getDeviceConfig().getMountType() == 0 ) {
            int mode = 0;
            if ( triggerType != null ) {
                mode = Integer.parseInt((String) triggerType.getValue());
            }

            trainCodeButton.setEnabled(mode != 1 && mode != 2);

            brightnessButton.setEnabled((mode != 1 && mode != 2) || (autoExposure != null && !autoExposure.getValue()));

            focusButton.setEnabled(focusDistance != null);

            if (deviceType != null) {
                tuneButton.setEnabled(isSupportedDevice(deviceType.getValue()));
            } else {
                tuneButton.setEnabled(false);
            }
        }
    }

    /**
     * The pressed state mirrors the command sent; no reply callback is given.
     */
    private void startTrigger() {
        triggerButton.setPressed(true);
        session.getSession().sendCommand("TRIGGER ON");
    }

    private void stopTrigger() {
        triggerButton.setPressed(false);
        session.getSession().sendCommand("TRIGGER OFF");
    }

    /**
     * Only applies to mount type 0 with a config. If tuning is ON, every control except tune is
     * disabled and tune shows as cancel. The train button uses the same "Untrained" rule as
     * onTrainingResult.
     */
    public void refreshTrainingStatus () {
        if ( session.getDeviceConfig() != null && session.getDeviceConfig().getMountType() == 0 ) {
            session.getSession().sendCommand("GET TUNE.STATUS", (session, response) -> {
                String status = response.getText();
                if ("ON".equals(status)) {
                    disableControls();
                    tuneButton.setEnabled(true);
                    tuneButton.setText(R.string.cancelTuning);
                    tuneButton.setSelected(true);
                }
            });

            session.getSession().sendCommand("GET TRAINED-CODE.INFO", (session, response) -> {
                String trainedCode = response.getText();
                if (!"Untrained".equals(trainedCode)) {
                    trainCodeButton.setText(R.string.untrainCode);
                    trainCodeButton.setSelected(true);
                } else {
                    trainCodeButton.setText(R.string.trainCode);
                    trainCodeButton.setSelected(false);
                }
            });
        }
    }

    /**
     * Exact, case-sensitive match against a fixed list of eight type strings; a null value throws
     * NullPointerException.
     */
    private boolean isSupportedDevice(String deviceType) {
        return deviceType.equals("DM300")
                || deviceType.equals("DM302")
                || deviceType.equals("DM303")
                || deviceType.equals("DM360")
                || deviceType.equals("DM362")
                || deviceType.equals("DM363")
                || deviceType.equals("DM260")
                || deviceType.equals("DM262");
    }

    /**
     * Returns the host to the scanning view and resets the buttons, which clears the live
     * selection.
     */
    private void onLiveStopped(DataManSession session) {
        host.showScanning();
        refreshControls();
    }
}
