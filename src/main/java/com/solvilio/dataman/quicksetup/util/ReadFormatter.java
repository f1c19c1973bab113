/*
 * Turns a read result into display text and a colour. Successful data shows in black with CRLF
 * line ends turned into LF, an empty success shows as a grey bracketed placeholder, and a failure
 * shows as a red bracketed placeholder. Both placeholder words come from string resources. It also
 * sorts device model names by a fixed prefix or one exact name.
 */
package com.solvilio.dataman.quicksetup.util;

import android.content.res.Resources;

import com.solvilio.dataman.quicksetup.R;

public class ReadFormatter {
    public static final boolean isMxDevice(final String model) {
        return model != null && (model.startsWith("MX") || "DM9050".equals(model));
    }

    public static FormattedText formatReadResult(final String data, final boolean isReadSuccess, final Resources resources) {
        if (isReadSuccess) {
            if (data == null || data.isEmpty()) {
                return new FormattedText(
                        "<" + resources.getString(R.string.empty) + ">",
                        resources.getColor(R.color.darkGrey));
            }
            else {
                // replaceAll takes a regex, but this pattern has no special characters, so each
                // CRLF pair becomes one LF and a lone CR stays as it is.
                String text = data.replaceAll("\r\n", "\n");
                return new FormattedText(text, resources.getColor(R.color.black));
            }
        }

        return new FormattedText(
                "<" + resources.getString(R.string.no_read) + ">",
                resources.getColor(R.color.red));
    }

    public static class FormattedText {
        private String text;
        private int color;

        public FormattedText(final String text, final int color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return this.text;
        }

        public int getColor() {
            return this.color;
        }
    }
}
