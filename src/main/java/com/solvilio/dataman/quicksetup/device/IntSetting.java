package com.solvilio.dataman.quicksetup.device;

import java.util.List;

/**
 * An integer setting whose bounds are either fixed or chosen by the value of another setting.
 */
public class IntSetting extends RangedSetting<Integer> {

    /**
     * Creates a leaf setting which requires value in defined range.
     * @param device    device config to hold this setting
     * @param name   name of the setting
     * @param unit   unit of the setting
     * @param writable   value of the setting can be modified
     * @param min    minimum value
     * @param max    maximum value
     */
    public IntSetting(DeviceConfig device, String name, int unit, boolean writable, Integer min, Integer max) {
        super(device, name, unit, writable, min, max);
    }

     /**
     * Creates a conditional setting which restricts range based on another setting.
     * @param device    device config to hold this setting
     * @param name   name of the setting
     * @param unit   unit of the setting
     * @param writable   value of the setting can be modified
     * @param choices  possible enum values for condition
     * @param lowValues    minimum values for each condition value
     * @param highValues    maximum values for each condition value
     */
    IntSetting(DeviceConfig device, String name, int unit, boolean writable,
               List<String> choices, List<Integer> lowValues, List<Integer> highValues) {
        super(device, name, unit, writable, choices, lowValues, highValues);
    }

    @Override
    Integer parseValue(String str) {
        // Non-integer text, including decimals, throws NumberFormatException.
        return Integer.parseInt(str);
    }
}
