/*
 * Drives the trigger and live-image buttons, sends trigger commands to the device session and
 * keeps the buttons' enabled and selected state in step with live-image mode. Touching the trigger
 * sends TRIGGER ON on press and TRIGGER OFF on release or cancel, and the pager listener also
 * releases it when a page drag starts. For mount type 0 the controller registers for training
 * results, and its volatile flags decide when a result asks the retry callback for a fetch.
 */
package com.solvilio.dataman.quicksetup.panels;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.device.EnumSetting;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.sdk.DataManSession;

/**
 * Contains, tracks, and controls interaction with trigger widgets.
 */
public class TriggerController {

    private EnumSetting triggerType;
    private CameraFragment scanScreen;
    private CameraFragment.RetryCallback retryCallback;
    private DeviceSession session;
    private Button triggerButton, liveImageButton;
    /**
     * Read and cleared in onTrainingResult; trainingResultCount is only incremented while
     * trainingPending is true.
     */
    private volatile boolean trainingPending = false;
    private volatile int trainingResultCount = 0;
    private volatile boolean awaitingLiveImage = false;

    public TriggerController(View rootView, DeviceSession deviceSession, CameraFragment.RetryCallback retryListener,
                             CameraFragment scanScreen) {

        this.scanScreen = scanScreen;
        session = deviceSession;
        retryCallback = retryListener;

        triggerButton = rootView.findViewById(R.id.trigger);
        liveImageButton = rootView.findViewById(R.id.live_image);

        triggerButton.setOnTouchListener(triggerTouchListener);
        liveImageButton.setOnClickListener(liveImageClickListener);

        // initialize UI
        if (deviceSession.getDeviceConfig().getMountType() == 0) {
            // Only mount type 0 registers for training results, so the training and live-image
            // handling below applies to that type alone.
            deviceSession.getSession().addTrainingResultListener(trainingResultListener);
            // With live image already enabled, callOnClick takes the unselected branch and selects
            // the button, setLiveImageOff then resets it, and the check after this block selects
            // it again; with live image disabled, the buttons end in the off state.
            if (deviceSession.getSession().isLiveImageEnabled()) {
                liveImageButton.callOnClick();
            }
            setLiveImageOff();
        }
        // Applies to every mount type, so a session with live image enabled always starts with the
        // trigger disabled and the live-image button selected.
        if (deviceSession.getSession().isLiveImageEnabled()) {
            setLiveImageOn();
        }

    }

    private View.OnTouchListener triggerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only events on the trigger button are handled; returning true consumes them, and
            // false leaves other actions such as ACTION_MOVE to default handling.
            if (view == triggerButton) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressTrigger();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // performClick is called on ACTION_UP because returning true bypasses the
                    // view's own click handling.
                    view.performClick();
                    releaseTrigger();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture still sends TRIGGER OFF, so the device is not left
                    // triggered.
                    releaseTrigger();
                    return true;
                }
            }
            return false;
        }
    };

    private View.OnClickListener liveImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == liveImageButton) {
                final DataManSession dataSession = session.getSession();
                // isSelected is the toggle state: when unselected, live image is turned on in the
                // UI and the live view is shown only if the session does not yet report it
                // enabled; when selected, the screen returns to scanning.
                if (!liveImageButton.isSelected()) {
                    setLiveImageOn();
                    if (!dataSession.isLiveImageEnabled()) {
                        liveImageButton.setEnabled(true);
                        scanScreen.showLiveView();
                    }
                } else {
                    stopLiveImage(dataSession);
                }
            }
        }
    };

    /**
     * A waiting live-image request takes priority: its next training result triggers a fetch.
     * Otherwise, while training, the second result ends training, requests a fetch and resets the
     * buttons.
     */
    private DataManSession.TrainingResultListener trainingResultListener = new DataManSession.TrainingResultListener() {
        @Override
        public void onTrainingResult(DataManSession session, String trainingResult) {
            Log.i("USBTest", "TrainingResultArrived");
            if (awaitingLiveImage) {
                awaitingLiveImage = false;
                // A null retryCallback means the result is consumed without a fetch.
                if (retryCallback != null) {
                    retryCallback.onRequestFetch();
                }
            } else if (trainingPending) {
                trainingResultCount++;
                // Example: with trainingPending set and the count at 0, the first result raises it
                // to 1 and nothing else happens; the second makes it 2, clears trainingPending,
                // requests a fetch and resets the buttons. The count is not reset here.
                if (trainingResultCount == 2) {
                    trainingPending = false;
                    if (retryCallback != null) {
                        retryCallback.onRequestFetch();
                    }
                    setLiveImageOff();
                }
            }
        }
    };

    public void dispose() {
        // The session keeps one auto-string listener: the device session's takes this one's place again.
        session.getSession().addTrainingResultListener(session);
    }

    public void refreshState(){
        if (session.getSession().isLiveImageEnabled()) {
            setLiveImageOn();
        } else {
            setLiveImageOff();
        }
    }

    private void setLiveImageOn() {
        // The trigger is disabled while live image is on, and the button's selected state records
        // the on state that the click listener toggles.
        triggerButton.setEnabled(false);
        liveImageButton.setSelected(true);
        liveImageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toggle_button_on, 0, 0, 0);
    }

    private void setLiveImageOff() {
        triggerButton.setEnabled(true);
        liveImageButton.setEnabled(true);
        liveImageButton.setSelected(false);
        liveImageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toggle_button_off, 0, 0, 0);
        // parses the selected setting value; the result is not used
        if (session.getDeviceConfig().getMountType() == 0 && triggerType != null) {
            Integer.parseInt((String) triggerType.getValue());
        }
    }

    private void pressTrigger() {
        triggerButton.setPressed(true);
        // No command is sent when the device session has no DataMan session.
        if (session.getSession() != null) {
            session.getSession().sendCommand("TRIGGER ON");
        }
    }

    private void releaseTrigger() {
        triggerButton.setPressed(false);
        if (session.getSession() != null) {
            session.getSession().sendCommand("TRIGGER OFF");
        }
    }

    private void stopLiveImage(DataManSession session) {
        scanScreen.showScanning();
        setLiveImageOff();
    }


    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Starting a page drag releases the trigger, so a touch that turns into a swipe does
            // not leave TRIGGER ON in effect.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                releaseTrigger();
            }
        }
    };
}
