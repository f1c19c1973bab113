/*
 * Represents one named device command whose parameters map, by position, to Setting objects.
 * queryThen sends "GET name" and spreads the response text over those settings. set sends "SET
 * name" with each setting's formatted value, and re-queries when the device reports an error so
 * local values fall back to the device's. DeviceConfig creates the instances and drives both
 * directions.
 */
package com.solvilio.dataman.quicksetup.device;

import com.solvilio.dataman.sdk.CommandResult;
import com.solvilio.dataman.sdk.DataManSession;

import java.util.LinkedList;
import java.util.List;

class Command {
    private List<Setting<?>> settings;
    private String name;

    Command(String name, List<Setting<?>> settings) {
        this.name = name;
        // A null list becomes empty, so hasSetting and the loops need no null check; set then
        // sends only "SET name".
        if (settings == null)
            settings = new LinkedList<>();
        this.settings = settings;
    }

    interface CommandCallback {
        void onComplete();
    }

    boolean hasSetting(Setting<?> setting) {
        return settings.contains(setting);
    }

    void query(DataManSession device) {
        queryThen(device, null);
    }

    // Query the device asynchronously and invoke a callback.
    void queryThen(DataManSession device, CommandCallback callback) {
        // The callback runs after applyResponse, so a chained caller sees updated values; if
        // applyResponse throws, the callback is not reached.
        device.sendCommand("GET " + name, (dataMan, result) -> {
                applyResponse(result);

                if (callback != null)
                    callback.onComplete();
            });
    }

    void set(DataManSession device, DataManSession.CommandListener listener) {
        StringBuilder command = new StringBuilder("SET ");
        command.append(name);
        for (Setting<?> setting : settings) {
            // Entries are null for parameters with no known setting and are left out, so [a, null,
            // b] sends two values, not three.
            if (setting != null) {
                command.append(" ");
                command.append(setting.formatValue());
            }
        }
        device.sendCommand(command.toString(), (dataMan, result) -> {
            if (listener != null)
                listener.onResponse(dataMan, result);
            if (result.getException() != null)
                query(device); // SET failed, so update setting back to value from device.
        });
    }

    // Update settings from command response data.
    private void applyResponse(CommandResult result) {
        if (result.getException() != null) {
            for (Setting<?> setting : settings) {
                if (setting != null)
                    setting.notifyError(result.getException());
            }
        } else {
            /*
              There is a 1:1 correspondence between the setting objects and the
              space-separated parts of the response string.
            */
            if (settings.size() == 1 && settings.get(0) instanceof StringSetting) {
                // Parse string setting response without splitting string by spaces
                settings.get(0).updateFromString(result.getText());
            } else {
                String[] parts = result.getText().split(" ");
                // Null entries still occupy a position, so the response must have one part per
                // parameter; three parameters need text like "1 0 5", and a mismatch throws.
                if (parts.length != settings.size())
                    throw new IllegalArgumentException(
                        "Invalid Command response for " + name + ", response: "
                        + result.getText());
                for (int i = 0; i < parts.length; ++i) {
                    if (settings.get(i) != null)
                        settings.get(i).updateFromString(parts[i]);
                }
            }   
        }
    }
}
