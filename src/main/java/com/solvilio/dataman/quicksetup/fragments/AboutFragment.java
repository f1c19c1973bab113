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
    public void onResume()
    {
        super.onResume();

        // listener is held by the base class and is checked before each call here.
        if (listener != null)
        {
            listener.setTitle(getString(R.string.item_about));
            listener.navigateBack();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Either item forwards to the host, and every case still reaches the superclass, so its
        // return value decides whether the selection counts as handled.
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
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Fails fast at attach time when the host activity cannot take the AboutView callbacks.
        if (!(context instanceof AboutFragment.AboutView))
            throw new RuntimeException(context.getClass() + " must implement " + AboutFragment.AboutView.class);
    }


    public interface AboutView
    {
        void setTitle(String title);
        void navigateBack();
        void openUrl(String fileUrl);
        void openAppSettings();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateBinding(inflater, R.layout.about_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        String appVersion = null;
        try
        {
            // Any failure, including a missing package, leaves appVersion null, and that null is
            // handed to the about_text format unchanged.
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e)
        {
            // the version stays null
        }

        String servicePackageVersion = "N/A";
        try
        {
            servicePackageVersion = getActivity().getPackageManager().getPackageInfo(MXConnectPackages.getServicePackage(getActivity()), 0).versionName;
        } catch (Exception e)
        {
            // the version stays "N/A"
        }

        String copyrightInfo = getResources().getString(R.string.copyright_information,
                getResources().getString(R.string.copyright_information_years));

        binding.text.setText(getString(
                R.string.about_text,
                appVersion,
                servicePackageVersion,
                copyrightInfo));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears items added by the activity or other fragments first, so the screen shows only
        // the about_menu entries.
        menu.clear();
        inflater.inflate(R.menu.about_menu, menu);
    }
}
