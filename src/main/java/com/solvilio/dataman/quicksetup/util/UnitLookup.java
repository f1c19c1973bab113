/*
 * Maps each known unit code to a string resource through a switch and reads it from the given
 * context, so the label follows that context's language.
 */
package com.solvilio.dataman.quicksetup.util;

import android.content.Context;

import com.solvilio.dataman.quicksetup.R;

/**
 * Turns a setting's unit code (DeviceConfig.parseUnit: mm 1, s 2, ms 3, us 4, dpt 5) into the label
 * shown next to its value. Code 0 (no unit) and unknown codes give null.
 */
public class UnitLookup {

    /**
     * For example, unit 3 returns the text of settings_msec_unit; callers must handle null before
     * showing a label.
     */
    public static String getUnitLabel(Context context, int unit) {
        switch (unit) {
            case 1:
                return context.getString(R.string.settings_mm_unit);
            case 2:
                return context.getString(R.string.settings_sec_unit);
            case 3:
                return context.getString(R.string.settings_msec_unit);
            case 4:
                return context.getString(R.string.settings_musec_unit);
            case 5:
                return context.getString(R.string.settings_dpt_unit);
            default:
                return null;
        }
    }
}
