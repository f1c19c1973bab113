package com.solvilio.dataman.quicksetup.preference;

import com.solvilio.dataman.sdk.CommandResult;

/**
 * Show setting. Accept updated setting.
 * Implemented by the preferences that are bound to a device setting.
 */
public interface SettingBinding
{
	/**
	 * Receives the SET reply together with the value that was sent, before formatValue.
	 */
	void onValueSet(CommandResult result, String value);

	void updateFromDevice(CommandResult result);

	/**
	 * Returns the text sent after "SET <command> ".
	 */
	String formatValue(Object newValue);
}
