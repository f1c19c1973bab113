package com.solvilio.dataman.quicksetup.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.sdk.CommandResult;

public class DmccEditTextPreference extends EditTextPreference implements SettingBinding
{
	private PreferenceBinder binder;
	private String formatPattern;


	public DmccEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(attrs);
	}


	private void loadAttributes(AttributeSet attrs)
	{
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.DmccPreference);

		this.binder = new PreferenceBinder(this, attrs);
		// Attribute index 2. A null pattern makes formatValue fall back to toString().
		formatPattern = attributes.getString(R.styleable.DmccPreference_formatPattern);
		attributes.recycle();
	}


	public DmccEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadAttributes(attrs);
	}


	public DmccEditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(attrs);
	}


	public DmccEditTextPreference(Context context)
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


	/**
	 * Re-reads the setting from the device on request.
	 */
	public void refresh()
	{
		binder.refreshValue();
	}


	@Override
	public void setText(String value)
	{
		super.setText(value);
		// Calls super.setText first, then formats the value and sends it as a SET.
		binder.sendValue(value);
	}


	/*
	Implement SettingBinding
	 */

	@Override
	public void onValueSet(CommandResult result, String value)
	{
		if (result.getException() == null)
		{
			// Calls super.setText so the confirmed value is stored without being sent again.
			super.setText(value);
			binder.displayValue(value);
		}
	}


	@Override
	public void updateFromDevice(CommandResult result)
	{
		if (result.getException() == null)
		{
			// Storing or showing a value rebinds the preference, and a bind reads the setting
			// again: only a changed value is stored and shown, so the reads end.
			if (!TextUtils.equals(getText(), result.getText()))
			{
				super.setText(result.getText());
				binder.displayValue(result.getText());
			}
		}
		else if (!TextUtils.isEmpty(getText()))
		{
			// On a failed GET the stored text becomes empty, but the displayed text is left
			// unchanged.
			super.setText("");
		}
	}


	@Override
	public String formatValue(Object newValue)
	{
		if (formatPattern != null)
		{
			// Example: pattern "%s ms" with 5 sends "5 ms".
			return String.format(formatPattern, newValue);
		}
		else
		{
			return newValue.toString();
		}
	}

}
