/*
 * Displays a web page or an HTML string in a WebView, with the source and the screen title taken
 * from the argument bundle. onCreate copies the title into a field that onResume hands to the host
 * through WebPageView, while onStart loads the content. onAttach rejects hosts that do not
 * implement WebPageView, and the options menu is emptied.
 */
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
     * Arguments go into a Bundle so they survive the system recreating the fragment.
     */
    public static final WebViewFragment newInstance(String url, final String title)
    {
        WebViewFragment fragment = new WebViewFragment();
        Bundle b = new Bundle();
        b.putString("key_url", url);
        b.putString("key_title", title);
        fragment.setArguments(b);
        return fragment;
    }

    public WebViewFragment()
    {
        super();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (listener != null)
        {
            // title stays null when there are no arguments or no key_title, and then the host's
            // current title is left as it is.
            if (title != null)
                listener.setTitle(title);
            listener.navigateBack();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // HTML under key_html takes priority over key_url. With neither, the WebView is left
        // unchanged. This runs on every start, so the content reloads each time the fragment comes
        // back into view.
        if (getArguments().getString("key_html") != null) binding.webView.loadData(getArguments().getString("key_html"), "text/html", "utf-8");
        else if (getArguments().getString("key_url") != null) binding.webView.loadUrl(getArguments().getString("key_url"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (getArguments() != null) title = getArguments().getString("key_title");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        menu.clear();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (!(context instanceof WebViewFragment.WebPageView))
            throw new RuntimeException(context.getClass() + " must implement " + WebViewFragment.WebPageView.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateBinding(inflater, R.layout.webview_fragment, container);
    }

    public interface WebPageView
    {
        void setTitle(String title);
        void navigateBack();
    }
}
