/*
 * Abstract holder for the views of a navigation-drawer screen: the drawer itself, the content
 * frame, the navigation view, the toolbar and a notice text. A subclass finds these views in its
 * layout and passes them to the protected constructor. Each is kept in a final public field for
 * the life of the binding.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public abstract class DrawerBinding extends ViewDataBinding {

    public final DrawerLayout drawerLayout;
    public final FrameLayout contentFrame;
    public final NavigationView navigationView;
    public final Toolbar toolbar;
    public final TextView noticeView;

    protected DrawerBinding(Object bindingComponent, View root, int localFieldCount, DrawerLayout drawerLayout, FrameLayout contentFrame, NavigationView navigationView, Toolbar toolbar, TextView noticeView) {
        super(bindingComponent, root, localFieldCount);
        this.drawerLayout = drawerLayout;
        this.contentFrame = contentFrame;
        this.navigationView = navigationView;
        this.toolbar = toolbar;
        this.noticeView = noticeView;

    }

}
