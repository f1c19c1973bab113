/*
 * Boolean device setting sent and read as the text ON or OFF. Parsing ignores case, so "on" gives
 * true, and any other text throws IllegalArgumentException.
 */
package com.solvilio.dataman.quicksetup.device;

public class BoolSetting extends Setting<Boolean> {

    BoolSetting(DeviceConfig device, String name, boolean writable) {
        super(device, name, writable);
    }

    @Override
    String formatValue() {
        return value ? "ON" : "OFF";
    }

    @Override
    Boolean parseValue(String str) {
        if (str.equalsIgnoreCase("ON"))
            return true;
        else if (str.equalsIgnoreCase("OFF"))
            return false;
        else
            throw new IllegalArgumentException();
    }
}
