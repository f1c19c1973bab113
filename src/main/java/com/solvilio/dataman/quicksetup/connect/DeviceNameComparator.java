/*
 * Orders devices by name using String.compareTo, so the order is case-sensitive. A null name sorts
 * before any non-null name, and two null names compare as equal.
 */
package com.solvilio.dataman.quicksetup.connect;

import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDevice;

import java.util.Comparator;

public class DeviceNameComparator implements Comparator<CogNamerDevice> {
    @Override
    public int compare(CogNamerDevice object1, CogNamerDevice object2) {
        if (object1.getName() != null && object2.getName() != null) {
            return object1.getName().compareTo(object2.getName());
        } else if (object1.getName() == null) {
            return object2.getName() == null ? 0 : -1;
        } else if (object2.getName() == null) {
            return 1;
        }

        return 0;
    }
}
