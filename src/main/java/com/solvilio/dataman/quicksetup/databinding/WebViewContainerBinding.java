/*
 * Binds a layout whose FrameLayout root holds a WebView with id webView, and hands it to
 * WebViewBinding. mapBindings fills two slots, the root at 0 and the WebView at 1. The private
 * constructor casts both, clears the root's tag and records this binding on the root.
 * invalidateAll then schedules a rebind, and executeBindings only clears the pending flag because
 * no variables are bound.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solvilio.dataman.quicksetup.R;

public class WebViewContainerBinding extends WebViewBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        // Slot 1 plus slot 0 for the root give the size 2 passed to mapBindings.
        VIEW_IDS.put(R.id.webView, 1);
    }

    private long dirtyFlags = -1;
    private final FrameLayout container;

    public WebViewContainerBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 2, INCLUDES, VIEW_IDS));
    }

    private WebViewContainerBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0,
                (WebView) bindings[1]);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
