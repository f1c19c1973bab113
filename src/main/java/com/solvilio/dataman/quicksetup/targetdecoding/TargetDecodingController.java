/*
 * Sends DataMan text commands for target decoding and the centering window through the device
 * session, and caches the last known values. refresh() reads the device state and reports it
 * through Callbacks, and the setters send SET commands followed by CONFIG.SAVE from their reply
 * handler. Every operation silently does nothing while the session has no DataManSession. The
 * Boolean caches start as null and read as false until a refresh or setter fills them.
 */
package com.solvilio.dataman.quicksetup.targetdecoding;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.sdk.DataManSession;

public class TargetDecodingController {

    private DeviceSession device;
    private Callbacks callbacks;
    private Boolean targetDecoding = null;
    private Boolean useCentering = null;
    private CenteringWindow centeringWindow;

    TargetDecodingController(DeviceSession device, Callbacks callbacks) {
        this.device = device;
        this.callbacks = callbacks;
    }

    /**
     * The cache is set before the reply arrives, so isTargetDecoding() reflects the request at
     * once. CONFIG.SAVE follows any reply.
     */
    void setTargetDecoding(boolean onoff) {
        DataManSession session = device.getSession();
        if (session != null) {
            final String cmd = onoff ?
                    "SET DECODER.TARGET-DECODING ON" : "SET DECODER.TARGET-DECODING OFF";

            targetDecoding = onoff;
            session.sendCommand(cmd, (s, reply) ->
                    s.sendCommand("CONFIG.SAVE"));
        }
    }

    public void setUseCentering(boolean onoff) {
        DataManSession session = device.getSession();
        if (session != null) {
            final String cmd = onoff ?
                    "SET DECODER.USE-CENTERING ON" : "SET DECODER.USE-CENTERING OFF";

            useCentering = onoff;
            session.sendCommand(cmd, (s, reply) ->
                    s.sendCommand("CONFIG.SAVE"));
        }
    }

    public boolean isUseCentering() {
        return useCentering != null ? useCentering : false;
    }

    /**
     * Issues two independent reads. A successful target-decoding reply updates the flag and the
     * switch, and a failed one is dropped. The window chain saves the config, parses the window
     * and then reads USE-CENTERING before calling onWindowResult, so the caller sees the window
     * and the centering flag together.
     */
    public void refresh() {
        final DataManSession session = device.getSession();
        if (session != null) {
            session.sendCommand("GET DECODER.TARGET-DECODING", (s, reply) -> {
                if (reply.getException() == null) {
                    final Boolean onoff = "ON".equals(reply.getText()) ?
                            true : false;
                    targetDecoding = onoff;

                    if (callbacks != null) {
                        callbacks.setSwitchChecked(onoff);
                    }
                }
            });

            session.sendCommand("GET DECODER.CENTERING-WINDOW", (s1, reply1) -> {
                if (reply1.getException() == null) {
                    // save the current configuration on the device
                    s1.sendCommand("CONFIG.SAVE");
                    try {
                        centeringWindow = parseWindow(reply1.getText());

                        // onWindowResult fires even when this reply fails, and useCentering then
                        // keeps its previous value.
                        session.sendCommand("GET DECODER.USE-CENTERING", (s2, reply2) -> {
                            if (reply2.getException() == null) {
                                useCentering = "ON".equals(reply2.getText());
                            }

                            if (callbacks != null) {
                                callbacks.onWindowResult(centeringWindow,
                                        null);
                            }
                        });
                    } catch (Exception e) {
                        // A reply with fewer than four fields or a non-number ends here and is
                        // reported with a null window.
                        if (callbacks != null) {
                            callbacks.onWindowResult(null, e);
                        }
                    }
                } else {
                    if (callbacks != null) {
                        callbacks.onWindowResult(null, reply1.getException());
                    }
                }
            });
        }
    }

    public boolean isTargetDecoding() {
        return targetDecoding != null ? targetDecoding : false;
    }

    /**
     * A null window does nothing. Centering is switched on first, because the fragment treats a
     * window as active only together with the centering flag.
     */
    void setCenteringWindow(CenteringWindow window, ErrorCallback errorCallback) {
        if (window != null) {
            final DataManSession session = device.getSession();
            setUseCentering(true);
            if (session != null) {
                // For x=12, y=34 at 5×5 this gives "SET DECODER.CENTERING-WINDOW 12 34 5 5".
                String command = "SET DECODER.CENTERING-WINDOW " +
                        window.getX() + " " + window.getY() + " " +
                        window.getWidth() + " " + window.getHeight();

                // The cached window changes only on success. errorCallback, if set, gets null on
                // success and the reply's exception otherwise.
                session.sendCommand(command, (s, reply) -> {
                    if (reply.getException() == null) {
                        s.sendCommand("CONFIG.SAVE");
                        centeringWindow = window;
                    }

                    if (errorCallback != null) {
                        errorCallback.onError(reply.getException());
                    }
                });
            }
        }
    }

    /**
     * False for a custom size as well as for no window; 640×480, for example, gives false.
     */
    public boolean hasCenteringWindow() {
        return centeringWindow != null && CenteringWindow.indexOfWindow(centeringWindow) != -1;
    }

    public CenteringWindow getCenteringWindow() {
        return centeringWindow;
    }

    /**
     * Reads space-separated "x y width height", so "0 0 10 10" gives a window matching NORMAL.
     */
    private CenteringWindow parseWindow(String cmdResultData) {
        String[] values = cmdResultData.split(" ");
        CenteringWindow result = new CenteringWindow();
        result.setX(Integer.valueOf(values[0]).intValue());
        result.setY(Integer.valueOf(values[1]).intValue());
        result.setWidth(Integer.valueOf(values[2]).intValue());
        result.setHeight(Integer.valueOf(values[3]).intValue());
        return result;
    }

    public interface Callbacks {
        void onWindowResult(CenteringWindow centeringWindow, Throwable t);

        void setSwitchChecked(Boolean checked);
    }

    public interface ErrorCallback {
        void onError(Throwable t);
    }
}
