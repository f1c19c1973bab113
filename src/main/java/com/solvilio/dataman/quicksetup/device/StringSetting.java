package com.solvilio.dataman.quicksetup.device;

/**
 * A free-text setting whose optional min and max bound its length, not its content.
 */
public class StringSetting extends Setting<String> {
    private Integer minLength = null, maxLength = null;

    /**
     * Creates a setting that checks the length of string values on the device.
     * @param device    device config to hold this setting
     * @param name      name of the setting
     * @param writable  value of the setting can be modified
     * @param min       minimum string length
     * @param max       maximum string length
     */
    StringSetting(
            DeviceConfig device,
            String name,
            boolean writable,
            Integer min,
            Integer max) {
        super(device, name, writable);

        minLength = min;
        maxLength = max;
    }

    @Override
    String parseValue(String str) {
        return validate(str);
    }

    // Returns the value unchanged; no validation is performed.
    String validate(String str) {
        return str;
    }

    /**
     * Save a new value. If the value is not valid this does nothing.
     */
    public void setIfLengthValid(String str) {
        // Example: bounds 1..16 reject "" and any 17-character string; the value stays unchanged
        // and no error is reported.
        if (minLength != null && str.length() < minLength)
            return;
        if (maxLength != null && str.length() > maxLength)
            return;

        super.setValue(str);
    }

    @Override
    public void setValue(String value) {
        setIfLengthValid(value);
    }
}
