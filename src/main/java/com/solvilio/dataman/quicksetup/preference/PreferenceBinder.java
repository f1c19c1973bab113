/*
 * Connects one Preference to one device command read from its XML attributes. refreshValue sends
 * GET with the command and hands the reply to the preference's updateFromDevice; sendValue formats
 * a value through formatValue, sends SET, and on the reply calls onValueSet, rereads on failure
 * and may save the configuration. Both do nothing unless the session is connected and a command
 * attribute is set. The preference must implement SettingBinding, since sendValue casts it.
 */
package com.solvilio.dataman.quicksetup.preference;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class PreferenceBinder
{
	@Inject
	DeviceSession session;

	private Preference preference;
	private String command;
	private String textFormat;
	private boolean saveAfterSet;
	private PreferenceErrorListener errorListener;


	public PreferenceBinder(Preference preference, AttributeSet attrs)
	{
		// Injection fills session, which refreshValue and sendValue read on every call.
		QuickSetupApplication.getAppComponent().inject(this);
		this.preference = preference;
		loadAttributes(attrs);
	}


	private void loadAttributes(AttributeSet attrs)
	{
		TypedArray attributes = preference.getContext().obtainStyledAttributes(attrs, R.styleable.DmccPreference);

		this.command = attributes.getString(R.styleable.DmccPreference_command);
		this.textFormat = attributes.getString(R.styleable.DmccPreference_textFormat);
		attributes.getBoolean(R.styleable.DmccPreference_readOnly, false);
		// When autoSave is true, each SET reply that arrives while still connected is followed by
		// CONFIG.SAVE, whether or not the SET failed.
		this.saveAfterSet = attributes.getBoolean(R.styleable.DmccPreference_autoSave, false);
		attributes.recycle();
	}


	public void setErrorListener(PreferenceErrorListener errorListener)
	{
		this.errorListener = errorListener;
	}

	/**
	 * Update the displayed value from the current device.
	 */
	void refreshValue()
	{
		// Replies hold only a weak reference, so a preference collected before its reply arrives
		// is skipped.
		final WeakReference<Preference> source = new WeakReference<>(preference);
		if (session.isConnected() && command != null)
		{
			session.getSession().sendCommand("GET " + command, (sender, commandResult) ->
			{
				Preference preference = source.get();
				if (preference instanceof SettingBinding)
				{
					((SettingBinding)preference).updateFromDevice(commandResult);
					if (errorListener != null)
					{
						// Called after every GET reply, with a null exception on success, so
						// listeners must check it.
						errorListener.onGetError(this.preference, commandResult.getException());
					}
				}
			});
		}
	}


	/**
	 *
	 * @param newValue A new value in the native type used by the preference.
	 */
	void sendValue(Object newValue)
	{
		final WeakReference<Preference> source = new WeakReference<>(preference);
		if (session.isConnected() && command != null)
		{
			SettingBinding binding = ((SettingBinding) this.preference);
			// Formatted once, so the SET and the error listener see the same text; onValueSet gets the value as given.
			// Example: command FOO with text ON sends "SET FOO ON".
			final String formattedValue = binding.formatValue(newValue);

			session.getSession().sendCommand("SET " + command + " " + formattedValue, (sender, commandResult) ->
			{
				Preference preference = source.get();
				if (preference instanceof SettingBinding)
				{
					((SettingBinding)preference).onValueSet(commandResult, String.valueOf(newValue));

					// If there was an error refresh the preference from the device
					if (commandResult.getException() != null)
					{
						// The reread lets updateFromDevice restore the device's current value
						// after a rejected SET.
						refreshValue();
					}

					if (errorListener != null)
					{
						errorListener.onSetError(preference, formattedValue, commandResult.getException());
					}

					if (saveAfterSet && session.isConnected())
					{
						session.getSession().sendCommand("CONFIG.SAVE");
					}
				}
			});
		}
	}


	public void displayValue(String value)
	{
		if (textFormat != null)
		{
			// Example: textFormat "%s ms" with value 40 shows "40 ms" as the summary.
			preference.setSummary(String.format(textFormat, value));
		}
		else
		{
			preference.setSummary(value);
		}
	}

}
