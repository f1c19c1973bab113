package com.solvilio.dataman.quicksetup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.WebViewBinding;

public class WebViewFragment extends BaseBindingFragment<WebViewBinding, WebViewFragment.WebPageView>
{
    public static final String TAG = WebViewFragment.class.getSimpleName();

    private String title;

    /**
     * The arguments carry the url and the title. newInstance never sets "key_html", so HTML
     * content only appears when other code adds that key.
     */
    public static final WebViewFragment newInstance(String url, final String title)
    {
        WebViewFragment fragment = new WebViewFragment();
        Bundle b = new Bundle();
        b.putString("key_url", url);
        b.putString("key_title", title);
        fragment.m(b);
        return fragment;
    }

    public WebViewFragment()
    {
        super();
    }

    @Override
    public void Y()
    {
        super.Y();

        if (listener != null)
        {
            // A null title leaves whatever title the host already shows.
            if (title != null)
                listener.setTitle2(title);
            listener.navigateBack();
        }
    }

    @Override
    public void Z()
    {
        super.Z();
        // "key_html" takes precedence over "key_url". If neither key is present, nothing is
        // loaded.
        if (k().getString("key_html") != null) binding.webView.loadData(k().getString("key_html"), "text/html", "utf-8");
        else if (k().getString("key_url") != null) binding.webView.loadUrl(k().getString("key_url"));
    }

    @Override
    public void b(Bundle savedInstanceState)
    {
        super.b(savedInstanceState);

        g(true);
    }


    @Override
    public void c(Bundle savedInstanceState)
    {
        super.c(savedInstanceState);

        g(true);
        // Without arguments, title stays null and no title is applied.
        if (k() != null) title = k().getString("key_title");
    }

    @Override
    public void b(Menu menu)
    {
        super.b(menu);

        menu.clear();
    }

    @Override
    public void a(Context context)
    {
        super.a(context);

        // The host must implement WebPageView, otherwise attaching fails with a RuntimeException
        // naming its class.
        if (!(context instanceof WebViewFragment.WebPageView))
            throw new RuntimeException(context.getClass() + " must implement " + WebViewFragment.WebPageView.class);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateBinding(inflater, R.layout.webview_fragment, container);
    }

    public interface WebPageView
    {
        void setTitle2(String title);
        void navigateBack();
    }
}
