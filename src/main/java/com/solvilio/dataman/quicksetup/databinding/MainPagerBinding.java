/*
 * Binds the main pager layout, a LinearLayout root holding a results pager and a settings pager,
 * their two page indicators, an image view, a text view and a plain view. mapBindings fills nine
 * slots, with the root at 0 and each id at its VIEW_IDS slot. The private constructor reorders
 * those slots into ResultsPagerBinding's parameter order. Construction ends with invalidateAll,
 * and executeBindings only clears the pending flag.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.customview.QsaImageViewTouch;
import com.solvilio.dataman.quicksetup.util.CustomViewPager;
import com.rd.PageIndicatorView;

public class MainPagerBinding extends ResultsPagerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    static {
        // Slots 1 to 8 here plus slot 0 for the root give the size 9 passed to mapBindings;
        // changing a slot means changing the matching cast below.
        VIEW_IDS.put(R.id.resultsRl, 1);
        VIEW_IDS.put(R.id.piResults, 2);
        VIEW_IDS.put(R.id.ivScan, 3);
        VIEW_IDS.put(R.id.vpResults, 4);
        VIEW_IDS.put(R.id.tvImageSendingDisabled, 5);
        VIEW_IDS.put(R.id.vLiveImageDisabler, 6);
        VIEW_IDS.put(R.id.vpSettings, 7);
        VIEW_IDS.put(R.id.piSettings, 8);
    }

    private long dirtyFlags = -1;
    private final LinearLayout rootLayout;

    public MainPagerBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        this(component, view,
                ViewDataBinding.mapBindings(component, view, 9, INCLUDES, VIEW_IDS));
    }

    private MainPagerBinding(DataBindingComponent component, View root, Object[] bindings) {
        // Parameter order is image (3), results indicator (2), settings indicator (8), pager
        // layout (1), disabled text (5), live-image disabler (6), results pager (4) and settings
        // pager (7); the numbers are VIEW_IDS slots.
        super(component, root, 0,
                (QsaImageViewTouch) bindings[3],
                (PageIndicatorView) bindings[2],
                (PageIndicatorView) bindings[8],
                (RelativeLayout) bindings[1],
                (TextView) bindings[5],
                (View) bindings[6],
                (ViewPager) bindings[4],
                (CustomViewPager) bindings[7]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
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
