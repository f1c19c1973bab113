package com.solvilio.dataman.quicksetup;

import android.os.Bundle;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class SingleFragmentActivity<B extends ViewDataBinding> extends BaseActivity<B> {
    /**
     * The loop bound fragmentManager.n() is re-read on every pass, not captured once before the
     * loop.
     */
    protected void clearBackStack() {
        FragmentManager fragmentManager = v() ;
        for (int i = 0; i < fragmentManager.n(); i++) {
            fragmentManager.y() ;
        }
    }

    /**
     * Returns null when n() is 0 or the entry at index n() - 1 is null.
     */
    protected String getTopFragmentTag() {
        FragmentManager fragmentManager = v() ;
        if (fragmentManager.n() != 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.b(fragmentManager.n() - 1) ;
            if (backStackEntry != null) {
                return backStackEntry.a() ;
            }
        }
        return null;
    }

    protected void showFragment(Fragment fragment, String tag) {
        // This overload always passes false, so transaction.a is never called with the tag.
        this.showFragment(fragment, tag, false) ;
    }

    protected Fragment findFragment(String tag) {
        FragmentManager fragmentManager = v() ;
        return fragmentManager.b(tag) ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        // showFragment targets R.id.flFragmentContainer, so this layout must keep that id.
        this.setContentView(R.layout.single_fragment_activity) ;
    }

    protected void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = v() ;
        FragmentTransaction transaction = fragmentManager.b() ;
        if (addToBackStack) {
            transaction.a(tag) ;
        }

        // replaces whatever fragment is currently in the container
        transaction.b(R.id.flFragmentContainer, fragment, tag) ;
        transaction.b() ;
    }
}
