package com.solvilio.dataman.quicksetup.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.Preference;

public class PreferenceUtils {

    private static final int greyColor = Color.rgb(117, 117, 117);

    /**
     * Colours the whole summary with a grey span, RGB 117,117,117, before passing it to pref.setSummary.
     */
    public static void setGreySummary(Preference pref, String summary) {
        SpannableString span = new SpannableString(summary);
        span.setSpan(new ForegroundColorSpan(greyColor), 0, span.length(), 0);
        pref.setSummary(span);
    }
}
