/*
 * Keeps a list of read setups fetched from a device session, and switches the device's target
 * setup in order to read or change each one. loadReadSetups runs on a new thread. It reads the
 * current target, steps the target through indexes 0 up to readSetupCount reading each name and
 * enable state, then sets the target back and posts the list to the handler. setActiveReadSetup
 * and setReadSetupEnabled send the same target command, and all three share activeIndex.
 * getActiveReadSetup uses the remembered index as a position in the loaded list, so it returns a
 * setup only after a load has filled that list.
 */
package com.solvilio.dataman.quicksetup.device.readsetup;

import android.os.Handler;
import android.util.Log;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.sdk.CommandResult;
import com.solvilio.dataman.sdk.DataManSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadSetupManager {
    private DeviceSession sessionHolder;
    private Handler handler;
    private int readSetupCount;
    /**
     * Target index read from the device or set by setActiveReadSetup. It stays null until one of
     * those succeeds, and it is written both from the load thread and from command callbacks.
     */
    private Integer activeIndex;
    /**
     * Synchronized because the load thread clears and fills it while other threads may read it.
     * getReadSetups and onLoaded hand out this same list object, not a copy.
     */
    private List<ReadSetup> readSetups = Collections.synchronizedList(new ArrayList<>());

    public ReadSetupManager(DeviceSession sessionHolder, Handler handler, int readSetupCount) {
        this.readSetupCount = readSetupCount;
        this.sessionHolder = sessionHolder;
        this.handler = handler;
    }

    public void loadReadSetups(final ReadSetupsCallback callback) {
        // Only a weak reference goes into the thread, so the thread does not keep the session
        // alive. The loop re-reads it on each step and stops once it is gone.
        final WeakReference<DataManSession> sessionRef =
                new WeakReference<>(this.sessionHolder.getSession());

        new Thread(new Runnable() {
            @Override
            public void run() {
                DataManSession session = sessionRef.get();
                if (session != null) {
                    // Get active Read Setup
                    try {
                        // The current target is read first so it can be restored after the loop
                        // has moved the target through every index.
                        CommandResult result = session.sendCommandSync("GET SETUP.PROG-TARGET", null, 5000, false);
                        if (result != null && result.getException() == null) {
                            try {
                                // A reply that is not an integer throws here and leaves
                                // activeIndex as it was.
                                activeIndex = Integer.valueOf(result.getText());
                            } catch (Exception e) {
                                Log.w(this.getClass().getSimpleName(), "Failed to get active read setup", e);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(this.getClass().getSimpleName(), "Failed to get active read setup", e);
                    }
                }

                // The list is cleared before the loop, so a load that stops early leaves only the
                // setups read up to that point.
                readSetups.clear();

                for (int i = 0; i < readSetupCount; i++) {
                    session = sessionRef.get();
                    if (session == null) break;

                    try {
                        // Activate the read setup
                        CommandResult result = session.sendCommandSync("SET SETUP.PROG-TARGET " + String.valueOf(i), null, 5000, false);
                        // A null or failed reply to the switch stops the whole loop. Without the
                        // switch, the GET commands below would describe whichever setup was
                        // targeted before.
                        if (result == null || result.getException() != null) {
                            Log.w(this.getClass().getSimpleName(), "Failed to update read setups: Command not supported");
                            break;
                        }

                        // Get the read setup name
                        ReadSetup readSetup = new ReadSetup(i);
                        result = session.sendCommandSync("GET SETUP.NAME", null, 5000, false);
                        if (result == null || result.getException() != null) {
                            // A failed name or enable read skips only this index, so positions can
                            // differ from indexes. For example, with count 3 and index 1 failing,
                            // the list holds setups 0 and 2 at positions 0 and 1.
                            continue;
                        }

                        readSetup.setName(result.getText());

                        // Get the read setup enabled state
                        result = session.sendCommandSync("GET SETUP.ENABLE", null, 5000, false);
                        if (result == null || result.getException() != null) {
                            continue;
                        }

                        // Only a reply of exactly "ON" counts as enabled; any other text is stored
                        // as disabled.
                        readSetup.setEnabled("ON".equals(result.getText()));

                        readSetups.add(readSetup);
                    } catch (Exception e) {
                        Log.w(this.getClass().getSimpleName(), "Failed to update read setups", e);
                        break;
                    }
                }

                // Restore original active read setup
                try {
                    // Sends the remembered activeIndex back as the target. Only a reply that
                    // carries an exception is logged.
                    CommandResult result = session.sendCommandSync("SET SETUP.PROG-TARGET " + String.valueOf(activeIndex), null, 5000, false);
                    if (result == null || result.getException() == null) {
                    } else {
                        Log.w(this.getClass().getSimpleName(), "Failed to restore active read setup", result.getException());
                    }
                } catch (Exception e) {
                    Log.w(this.getClass().getSimpleName(), "Failed to restore active read setup", e);
                }

                // The list is handed over on the handler's thread after the restore attempt,
                // whether the loop finished or stopped early.
                handler.post(() -> {
                    if (callback != null) {
                        callback.onLoaded(readSetups);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the live list itself, so callers see later loads clear and refill it.
     */
    public List<ReadSetup> getReadSetups() {
        return this.readSetups;
    }

    public void setActiveReadSetup(ReadSetup readSetup, ErrorCallback callback) {
        // Uses the asynchronous sendCommand, so this method returns at once. activeIndex changes
        // only inside the callback, and only when the reply has no exception.
        this.sessionHolder.getSession().sendCommand(
                "SET SETUP.PROG-TARGET " + readSetup.getIndex(),
                (command, result) -> {
                    if (result != null && result.getException() == null) {
                        activeIndex = readSetup.getIndex();
                    }
                    if (callback != null) {
                        // onError runs for every reply. Its argument is null on success, and also
                        // when no result came back.
                        callback.onError(result != null ? result.getException() : null);
                    }
                });
    }

    public ReadSetup getActiveReadSetup() {
        try {
            // activeIndex is used as a list position. A null index or one past the end throws, is
            // caught, and gives null after a warning.
            return readSetups.get(this.activeIndex);
        } catch (Exception e) {
            Log.w(ReadSetupManager.class.getSimpleName(), "Failed to get active readsetup", e);
            return null;
        }
    }

    public void setReadSetupEnabled(ReadSetup readSetup, boolean enabled, ErrorCallback callback) {
        // As in loadReadSetups, only a weak reference to the session is captured by the thread.
        WeakReference<DataManSession> sessionRef =
                new WeakReference<>(this.sessionHolder.getSession());

        Thread thread = new Thread(() -> {
            DataManSession session = sessionRef.get();
            if (session != null) {
                try {
                    // Activate the read setup
                    CommandResult result = session.sendCommandSync("SET SETUP.PROG-TARGET " + String.valueOf(readSetup.getIndex()), null, 5000, false);
                    // A reply carrying an exception is rethrown so that the catch below restores
                    // the target and reports the error. A null reply is let through.
                    if (result != null && result.getException() != null) {
                        throw result.getException();
                    }

                    // Update the read setup enabled state
                    result = session.sendCommandSync("SET SETUP.ENABLE " + (enabled ? "ON" : "OFF"), null, 5000, false);
                    if (result != null && result.getException() != null) {
                        throw result.getException();
                    }

                    // Restore the active read setup
                    session.sendCommandSync("SET SETUP.PROG-TARGET " + String.valueOf(this.activeIndex), null, 5000, false);

                    // The local ReadSetup is updated only after both SET commands have got
                    // through, and the callback then receives null.
                    readSetup.setEnabled(enabled);
                    this.handler.post(() -> {
                        if (callback != null) {
                            callback.onError(null);
                        }
                    });
                } catch (Exception e) {
                    // A refused switch or enable still switches back to the active read setup.
                    try {
                        session.sendCommandSync("SET SETUP.PROG-TARGET " + String.valueOf(this.activeIndex), null, 5000, false);
                    } catch (Exception ignored) {
                    }
                    this.handler.post(() -> {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    });
                }
            } else {
                // With no session left, the callback still fires with null, the same value a
                // successful change reports.
                this.handler.post(() -> {
                    if (callback != null) {
                        callback.onError(null);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Called on the handler's thread with the manager's own list.
     */
    public interface ReadSetupsCallback {
        void onLoaded(List<ReadSetup> readSetups);
    }

    public interface ErrorCallback {
        void onError(Throwable err);
    }
}
