/*
 * Abstract base that publishes a WebView as the public final field webView, assigned in the
 * constructor after ViewDataBinding has been initialised with the component, root and count.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

/**
 * Provides access to the web view through databinding.
 */
public abstract class WebViewBinding extends ViewDataBinding {

    public final WebView webView;

    protected WebViewBinding(Object component, View root, int count, WebView webView) {
        super(component, root, count);
        this.webView = webView;
    }
}
