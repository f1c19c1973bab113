/*
 * Base fragment keeping a typed data binding and a host listener: onAttach casts the context to L,
 * onDetach clears it, and inflateBinding stores the binding and returns its root.
 */
package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

public abstract class BaseBindingFragment<B extends ViewDataBinding, L> extends Fragment {
	protected B binding;
	protected L listener;

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}

	/**
	 * Passing false leaves attaching to the fragment system; the container only supplies layout
	 * parameters.
	 */
	protected View inflateBinding(LayoutInflater inflater, int layoutResId, ViewGroup container) {
		binding = DataBindingUtil.inflate(inflater, layoutResId, container, false);
		return binding.getRoot();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement L; the generic cast is unchecked.
		listener = (L) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
