/*
 * Abstract base that publishes the results pager views as public final fields: an image view, two
 * page indicators, a text view, a plain view and two pagers. A concrete binding such as
 * MainPagerBinding casts its mapped views and passes them in parameter order, and the pagerLayout
 * argument is kept in no field.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.solvilio.dataman.quicksetup.customview.QsaImageViewTouch;
import com.solvilio.dataman.quicksetup.util.CustomViewPager;
import com.rd.PageIndicatorView;

/**
 * Provides databinding access to views in the results pager.
 */
public abstract class ResultsPagerBinding extends ViewDataBinding {

    public final QsaImageViewTouch resultsImage;
    public final PageIndicatorView resultsIndicator;
    public final PageIndicatorView settingsIndicator;
    public final TextView imageDisabledText;
    /**
     * Typed as plain View, so only View methods are available without a cast.
     */
    public final View liveImageDisabler;
    public final ViewPager resultsPager;
    /**
     * CustomViewPager comes from the app's util package, unlike resultsPager, which is a stock
     * ViewPager.
     */
    public final CustomViewPager settingsPager;

    protected ResultsPagerBinding(Object component, View root, int localFieldCount, QsaImageViewTouch image,
                                  PageIndicatorView resultsIndicator, PageIndicatorView settingsIndicator,
                                  RelativeLayout pagerLayout, TextView imageDisabledText, View
                                          liveImageDisabler, ViewPager resultsPager, CustomViewPager settingsPager) {
        super(component, root, localFieldCount);
        this.resultsImage = image;
        this.resultsIndicator = resultsIndicator;
        this.settingsIndicator = settingsIndicator;
        this.imageDisabledText = imageDisabledText;
        this.liveImageDisabler = liveImageDisabler;
        this.resultsPager = resultsPager;
        this.settingsPager = settingsPager;
    }
}
