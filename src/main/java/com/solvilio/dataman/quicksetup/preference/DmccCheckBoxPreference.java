/*
 * Ties a checkbox preference to an on/off device setting through a PreferenceBinder: binding the
 * view reads the setting, setting the box sends it, and a GET reply updates the box. The inverted
 * attribute flips the mapping both ways, so a checked box can mean OFF on the device.
 */
package com.solvilio.dataman.quicksetup.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.sdk.CommandResult;

public class DmccCheckBoxPreference extends CheckBoxPreference implements SettingBinding
{
	private PreferenceBinder binder;
	private boolean inverted;


	public DmccCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(attrs);
	}


	private void loadAttributes(AttributeSet attrs)
	{
		this.binder = new PreferenceBinder(this, attrs);
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.DmccPreference);
		// Defaults to false when the attribute is absent, including for the one-argument
		// constructor, which passes null attributes.
		inverted = attributes.getBoolean(R.styleable.DmccPreference_inverted, false);
		attributes.recycle();
	}


	public DmccCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadAttributes(attrs);
	}


	public DmccCheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(attrs);
	}


	public DmccCheckBoxPreference(Context context)
	{
		super(context);
		loadAttributes(null);
	}


	public void setErrorListener(PreferenceErrorListener listener)
	{
		binder.setErrorListener(listener);
	}


	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		binder.refreshValue();
	}


	@Override
	public void setChecked(boolean value)
	{
		super.setChecked(value);
		// Every call sends a SET through the binder, not only a user tap.
		binder.sendValue(value);
	}

	/* SettingBinding implementation specific to the CheckBox */
	@Override
	public void updateFromDevice(CommandResult result)
	{
		if (result.getException() == null)
		{
			String value = result.getText();
			// Any reply text other than exactly ON, including OFF, lowercase on or null, counts as
			// unchecked before inversion.
			boolean textValue = "ON".equals(value);
			if (inverted)
			{
				textValue = !textValue;
			}

			// Calls super.setChecked and not this.setChecked, so a value read from the device is not sent back to
			// it.
			super.setChecked(textValue);
		}
	}


	@Override
	public void onValueSet(CommandResult result, String currentValue)
	{
	}


	@Override
	public String formatValue(Object newValue)
	{
		// Example: with inverted false, true gives ON; with inverted true, true gives OFF and
		// false gives ON.
		return ((boolean) newValue) == !this.inverted ? "ON" : "OFF";
	}
}
