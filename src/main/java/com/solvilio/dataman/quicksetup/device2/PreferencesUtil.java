/*
 * Static helpers over one private SharedPreferences file taken from the application context, so
 * any Context reaches the same store. isImageOrRoadRunnerEnabled is true when roadRunnerMode is
 * set or enableImageSending is not false; an empty store gives true because image sending defaults
 * to true.
 */
package com.solvilio.dataman.quicksetup.device2;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesUtil {
    public static SharedPreferences.Editor getEditor(Context context){
        return getPreferences(context).edit();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("DataManSampleAppPrefs", Context.MODE_PRIVATE);
    }

    public static boolean isImageOrRoadRunnerEnabled(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("roadRunnerMode", false) || preferences.getBoolean("enableImageSending", true);
    }
}
