/*
 * Builds a WebView in code for the URL kept in its arguments, and on each resume shows the header
 * with that URL as its title and its left part hidden.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads one url in a WebView; links it follows stay in the view. The header's right view is back.
 */
public class WebViewFragment extends BaseFragment {

    private static final String ARG_URL = "url";

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        // Arguments survive a recreated fragment, so both onCreateView and onResume can read the
        // URL again.
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // JavaScript is off in a WebView by default; pages that need it only run with this
        // setting.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().showHeaderView(true);
        getBaseActivity().setLeftHeaderVisibility(false);
        getBaseActivity().setHeaderTitle(getArguments().getString(ARG_URL));
    }
}
