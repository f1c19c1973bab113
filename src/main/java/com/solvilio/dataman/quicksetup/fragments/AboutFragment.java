package com.solvilio.dataman.quicksetup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.TextBinding;
import com.solvilio.dataman.sdk.MXConnectPackages;

public class AboutFragment extends BaseBindingFragment<TextBinding, AboutFragment.AboutView>
{

    public static final String TAG = AboutFragment.class.getSimpleName();

    public static AboutFragment newInstance()
    {
        return new AboutFragment();
    }

    public AboutFragment()
    {
        // Required empty public constructor
        super();
    }

    @Override
    public void Y()
    {
        super.Y();

        // Without a listener, neither the title nor back navigation is set.
        if (listener != null)
        {
            listener.setTitle2(c(R.string.item_about));
            listener.navigateBack2();
        }
    }


    @Override
    public boolean b(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.appsettings:
                if (listener != null) listener.openAppSettings();
                break;
            case R.id.legal:
                if (listener != null) listener.openUrl("file:///android_asset/legal.html");
                break;
            default:
                break;
        }
        // The item is always passed on to the superclass, even after it was handled here.
        return super.b(item);
    }

    @Override
    public void a(Context context)
    {
        super.a(context);

        // The host must implement AboutView; any other host fails at once with a RuntimeException
        // naming its class.
        if (!(context instanceof AboutFragment.AboutView))
            throw new RuntimeException(context.getClass() + " must implement " + AboutFragment.AboutView.class);
    }


    public interface AboutView
    {
        void setTitle2(String title);
        void navigateBack2();
        void openUrl(String fileUrl);
        void openAppSettings();
    }


    @Override
    public void c(Bundle savedInstanceState)
    {
        super.c(savedInstanceState);

        g(true);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateBinding(inflater, R.layout.about_fragment, container);
    }

    @Override
    public void a(View view, Bundle savedInstanceState)
    {
        super.a(view, savedInstanceState);

        // Stays null if the app's own package info cannot be read, because the exception is
        // swallowed.
        String appVersion = null;
        try
        {
            appVersion = f().getPackageManager().getPackageInfo(f().getPackageName(), 0).versionName;
        } catch (Exception e)
        {
            // the version stays null
        }

        // Falls back to "N/A" when the service package is not installed or its info cannot be
        // read.
        String servicePackageVersion = "N/A";
        try
        {
            servicePackageVersion = f().getPackageManager().getPackageInfo(MXConnectPackages.getServicePackage(f()), 0).versionName;
        } catch (Exception e)
        {
            // the version stays "N/A"
        }

        String copyrightInfo = A().getString(R.string.copyright_information,
                A().getString(R.string.copyright_information_years));

        binding.text.setText(a(
                R.string.about_text,
                appVersion,
                servicePackageVersion,
                copyrightInfo));
    }

    @Override
    public void a(Menu menu, MenuInflater inflater)
    {
        // Cleared first so that only the items from about_menu remain, whatever was added before.
        menu.clear();
        inflater.inflate(R.menu.about_menu, menu);
    }
}
