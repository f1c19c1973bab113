/*
 * Base activity for data-binding screens: setContentViewBinding sets the content view from a
 * layout and keeps its typed binding, which is null until that call.
 */
package com.solvilio.dataman.quicksetup;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class BaseActivity<B extends ViewDataBinding> extends AppCompatActivity {
	protected B binding;

	protected void setContentViewBinding(int layoutId) {
		binding = DataBindingUtil.setContentView(this, layoutId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
