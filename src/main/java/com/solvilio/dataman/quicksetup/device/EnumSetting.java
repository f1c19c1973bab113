package com.solvilio.dataman.quicksetup.device;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the raw device value as a String. displayNames and values are parallel lists: index i of
 * one matches index i of the other.
 */
public class EnumSetting extends Setting {
    private List<String> values;
    private List<String> displayNames;

    /**
     * Creates a enum setting representing a list of values on the device.
     * @param device      device config to hold this setting
     * @param name        name of the setting
     * @param writable    value of the setting can be modified
     * @param displayNames names to display in a drop down list
     * @param values       values to send to the device when changed
     */
    EnumSetting(DeviceConfig device, String name, boolean writable,
                List<String> displayNames, List<String> values) {
        super(device, name, writable);
        
        this.displayNames = displayNames;
        this.values = values;
    }

    @Override
    Object parseValue(String str) {
        return validate(str);
    }

    // Returns the value unchanged; no validation is performed.
    String validate(String str) {
        return str;
    }

    /**
     * Removes the name and the value at the same index to keep the lists aligned; unknown names
     * are ignored. These are the lists passed to the constructor, so the change is seen wherever
     * they are shared.
     */
    void removeOption(String displayName) {
        int index = displayNames.indexOf(displayName);
        if(index != -1) {
            displayNames.remove(index);
            values.remove(index);
        }
    }

    /**
     * Save a new value. If the value is not one of the valid values this does nothing.
     * @param rawValue new value of the setting
     */
    public void setValidValue(String rawValue) {
        // Only raw values are accepted here, not display names.
        if (!values.contains(rawValue)) {
            // INVALID VALUE
            return;
        }
        super.setValue(rawValue);
    }

    /**
     * Get a list of display names for this setting.
     * @return all valid display names for this setting.
     */
    public String[] getDisplayNames() { 
        String[] names = new String[displayNames.size()];
        for (int i = 0; i < displayNames.size(); i++)
            names[i] = displayNames.get(i);
        return names;
    }

    /**
     * Retrieve all values associated with list.
     * @return list of values
     */
    public List<String> getValues() {
        // A copy, so callers cannot change the options.
        return new LinkedList<>(values);
    }

    /**
     * Retrieve all values associated with list.
     * @return array of values
     */
    public String[] getValueArray() {
        String[] array = new String[values.size()];
        for (int i = 0; i < values.size(); i++)
            array[i] = values.get(i);
        return array;
    }

    @Override
    public void setValue(Object value) {
        setValidValue((String)value);
    }
}
