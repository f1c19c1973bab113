/*
 * Gives both change-in-progress callbacks empty bodies, so a subclass reacting only to the final
 * text need not override them.
 */
package com.solvilio.dataman.quicksetup.util;

import android.text.TextWatcher;

/**
 * A TextWatcher whose subclasses only implement afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
