/*
 * Preference-screen base fragment that holds the hosting context as a listener of type L from
 * onAttach until onDetach, which nulls it.
 */
package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

public abstract class BaseListenerFragment<L> extends PreferenceFragmentCompat {
	protected L listener;

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Unchecked under erasure: a host not implementing L fails only where listener is later
		// used as L.
		this.listener = (L) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
