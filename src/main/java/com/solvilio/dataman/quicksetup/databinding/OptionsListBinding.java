/*
 * Abstract base publishing an ImageView, a ListView and a title TextView as public final fields
 * set by its constructor; the topDivider argument is kept in no field.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Databinding locator for OptionsList widget.
 */
public abstract class OptionsListBinding extends ViewDataBinding {

    public final ImageView image;
    public final ListView list;
    public final TextView title;

    /**
     * Concrete bindings pass in views already cast from their mapped array.
     */
    protected OptionsListBinding(Object component, View root, int count, ImageView image, ListView list, TextView title,
                                 View topDivider) {
        super(component, root, count);
        this.image = image;
        this.list = list;
        this.title = title;
    }
}
