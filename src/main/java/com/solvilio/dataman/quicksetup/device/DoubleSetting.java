package com.solvilio.dataman.quicksetup.device;

import com.solvilio.dataman.quicksetup.util.NumberFormats;

/**
 * A floating-point setting with optional min and max bounds.
 */
public class DoubleSetting extends RangedSetting<Double> {

    /**
     * Creates a double setting representing the floating point values on the device.
     * @param device   device config to hold this setting
     * @param name     name of the setting
     * @param writable value of the setting can be modified
     * @param unit     unit of the setting
     * @param min      minimum value
     * @param max      maximum value
     */
    DoubleSetting(
            DeviceConfig device,
            String name,
            int unit,
            boolean writable,
            Double min,
            Double max) {
        super(device, name, unit, writable, min, max);
    }

    @Override
    String formatValue() {     
        return NumberFormats.newDecimalFormat().format(value);
    }

    @Override
    Double parseValue(String str) {
        // Non-numeric text throws NumberFormatException.
        return Double.parseDouble(str);
    }

}
