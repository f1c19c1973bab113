/*
 * Converts density-independent pixels to whole pixels using the system display density, rounded;
 * at density 2.0, 4.3 dp gives 9.
 */
package com.solvilio.dataman.quicksetup.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayUtils {
    
    public static int dpToPx(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }
}
