package com.solvilio.dataman.quicksetup.device;

import java.util.List;

/**
 * Clamps written values into min..max; either bound may be null for no limit. Conditional settings
 * pick their bounds from the value of another setting through applyCondition.
 */
public abstract class RangedSetting<T extends Comparable<T>> extends Setting<T> {

    private int unit = 0;
    
    // Condition values, each selecting a min/max range
    private List<String> choices = null;
    // min values for each possible choice
    private List<T> lowValues  = null;
    // max values for each possible choice
    private List<T> highValues = null;

    private T min;
    private T max;

    /**
     * Creates a setting which requires value in defined range.
     * @param device   device config to hold this setting
     * @param name     name of the setting
     * @param writable value of the setting can be modified
     * @param unit     unit of the setting
     * @param min      minimum value
     * @param max      maximum value
     */
    RangedSetting(
            DeviceConfig device,
            String name,
            int unit,
            boolean writable,
            T min,
            T max) {
        super(device, name, writable);
        this.unit = unit;
        this.min = min;
        this.max = max;
    }

    /**
     * Adjust range of this setting when conditions change.
     * @param strValue the setting changes to be within this range
     */
    public void applyCondition(String strValue) {
        // Unknown values and settings without choices are ignored. Needs a loaded value. Example:
        // choices [A, B], lowValues [0, 10], highValues [5, 20]: "B" sets the range to 10..20, and
        // a current 3 becomes 10, which is sent like any user change.
        if (choices != null && choices.contains(strValue)) {

            int index = choices.indexOf(strValue);

            min = lowValues.get(index);
            max = highValues.get(index);

            // make sure current value in range, if not, adjust it to
            // be within range
            if (value.compareTo(min) < 0)
                setValue(min);
            else if (value.compareTo(max) > 0)
                setValue(max);
        }
    }

    /**
     * Retrieve maximum setting value, i.e. to know if setting is in range.
     * @return maximum value
     */
    public T getMax() {
        return max;
    }

    /**
     * Retrieve minimum setting value, i.e. to know if setting is in range.
     * @return minimum value
     */
    public T getMin() {
        return min;
    }

    /**
     * Retrieve desired unit.
     * @return unit to display setting in.
     */
    public int getUnit() {
        return unit;
    }

    /**
     * Save the new value if it is within range.
     * If out of range use either minimum or maximum values as appropriate.
     * @param newValue new value to set
     */
    @Override
    public void setValue(T newValue) {
        // Example: range 0..100 stores 100 for 150 and 0 for -5.
        if (min != null && newValue.compareTo(min) < 0)
            super.setValue(min);
        else if (max != null && newValue.compareTo(max) > 0)
            super.setValue(max);
        else
            super.setValue(newValue);
    }

    /**
     * Changes only the bounds; the current value is not clamped until the next setValue.
     */
    void setRange(T min, T max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Creates a setting that has potentially different value range for each possible value
     * of a different, enum setting.
     *
     * @param device    device config to hold this setting
     * @param name      name of the setting
     * @param writable  value of the setting can be modified
     * @param unit      unit of the setting
     * @param choices   possible enum values for condition
     * @param lowValues    minimum values for each condition value
     * @param highValues    maximum values for each condition value
     */
    RangedSetting(
            DeviceConfig device,
            String name,
            int unit,
            boolean writable,
            List<String> choices,
            List<T> lowValues,
            List<T> highValues) {
        super(device, name, writable);
        this.unit = unit;
        this.choices = choices;
        this.lowValues = lowValues;
        this.highValues = highValues;
        // The first condition's range applies until applyCondition is called; empty lists throw
        // here.
        this.min = lowValues.get(0);
        this.max = highValues.get(0);
    }
}
