/*
 * Binds the drawer screen layout, whose root is the DrawerLayout, to its toolbar, fragment
 * container, notice text and navigation view through DrawerBinding. The public constructor
 * collects the views in one pass over the tree. The private one casts each slot and hands it to
 * the base class, then tags the root and calls invalidateAll(), so that a later frame runs
 * executeBindings().
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.solvilio.dataman.quicksetup.R;
import com.google.android.material.navigation.NavigationView;

public class MainDrawerBindingImpl extends DrawerBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.flFragmentContainer, 2);
        sViewsWithIds.put(R.id.tvNotice, 3);
        sViewsWithIds.put(R.id.navigationView, 4);
    }
    private long mDirtyFlags = -1L;

    public MainDrawerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 5 slots: the DrawerLayout in slot 0, and ids 1 to 4 for the toolbar, container, notice
        // and navigation view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private MainDrawerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (DrawerLayout) bindings[0]
            , (FrameLayout) bindings[2]
            , (NavigationView) bindings[4]
            , (Toolbar) bindings[1]
            , (TextView) bindings[3]
            );
        // There is no separate root field: slot 0 was passed as drawerLayout, so its tag is
        // cleared through that field.
        this.drawerLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

}
