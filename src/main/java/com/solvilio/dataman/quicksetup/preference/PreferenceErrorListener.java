/*
 * PreferenceBinder calls these after every GET or SET reply; exception is null on success.
 */
package com.solvilio.dataman.quicksetup.preference;

import androidx.preference.Preference;

public interface PreferenceErrorListener
{
	void onGetError(Preference preference, Throwable exception);

	void onSetError(Preference preference, String value, Throwable exception);
}
