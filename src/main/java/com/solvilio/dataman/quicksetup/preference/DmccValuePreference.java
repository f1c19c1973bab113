/*
 * Shows a device setting as the preference summary and never writes it: each bind issues a GET
 * through the PreferenceBinder, and a successful reply is formatted into the summary.
 */
package com.solvilio.dataman.quicksetup.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.solvilio.dataman.sdk.CommandResult;

/**
 * Preference with value but no listener
 */
public class DmccValuePreference extends Preference implements SettingBinding
{

	private PreferenceBinder binder;


	public DmccValuePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(attrs);
	}


	private void loadAttributes(AttributeSet attrs)
	{
		this.binder = new PreferenceBinder(this, attrs);
	}


	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		binder.refreshValue();
	}


	@Override
	public void onValueSet(CommandResult result, String value)
	{
	}


	@Override
	public void updateFromDevice(CommandResult result)
	{
		if (result.getException() == null)
		{
			// A failed read leaves the previous summary in place.
			binder.displayValue(result.getText());
		}
	}


	/**
	 * formatValue is used only by PreferenceBinder.sendValue, which nothing in this class calls.
	 */
	@Override
	public String formatValue(Object newValue)
	{
		// Should never be called
		return null;
	}
}
