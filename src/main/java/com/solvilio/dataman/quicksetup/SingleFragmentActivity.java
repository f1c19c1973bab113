package com.solvilio.dataman.quicksetup;

import android.os.Bundle;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class SingleFragmentActivity<B extends ViewDataBinding> extends BaseActivity<B> {
    /**
     * The loop bound fragmentManager.getBackStackEntryCount() is re-read on every pass, not captured once before the
     * loop.
     */
    protected void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack() ;
        }
    }

    /**
     * Returns null when the back stack is empty or its top entry is null.
     */
    protected String getTopFragmentTag() {
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        if (fragmentManager.getBackStackEntryCount() != 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1) ;
            if (backStackEntry != null) {
                return backStackEntry.getName() ;
            }
        }
        return null;
    }

    protected void showFragment(Fragment fragment, String tag) {
        // This overload always passes false, so transaction.addToBackStack is never called with the tag.
        this.showFragment(fragment, tag, false) ;
    }

    protected Fragment findFragment(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        return fragmentManager.findFragmentByTag(tag) ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        // showFragment targets R.id.flFragmentContainer, so this layout must keep that id.
        this.setContentView(R.layout.single_fragment_activity) ;
    }

    protected void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager() ;
        FragmentTransaction transaction = fragmentManager.beginTransaction() ;
        if (addToBackStack) {
            transaction.addToBackStack(tag) ;
        }

        // replaces whatever fragment is currently in the container
        transaction.replace(R.id.flFragmentContainer, fragment, tag) ;
        transaction.commitAllowingStateLoss() ;
    }
}
