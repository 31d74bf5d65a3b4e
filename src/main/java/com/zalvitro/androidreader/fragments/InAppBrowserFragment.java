/*
 * Hosts a WebView whose history drives back, forward and reload, and which reports each finished
 * page load to the activity as onBrowserClosed.
 */
package com.zalvitro.androidreader.fragments;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitro.androidreader.ViewerBridge;

/**
 * The in-app browser (sign-in pages). The toolbar's navigation buttons follow its history, and are
 * updated after each page loads.
 */
public class InAppBrowserFragment extends ViewerFragment {

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is null once the fragment is detached, and the cast requires the activity
                // to implement ViewerBridge.
                if (getActivity() != null) {
                    ((ViewerBridge) getActivity()).onBrowserClosed();
                }
            }
        };
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    /**
     * Unlike canGoBack, this call and the next two assume the WebView exists.
     */
    public void goBack() {
        webView.goBack();
    }

    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    public void goForward() {
        webView.goForward();
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Before the WebView exists or has loaded a URL, this falls back to the fragment's own
     * getUrl().
     */
    public String getCurrentUrl() {
        return webView != null && webView.getUrl() != null ? webView.getUrl() : getUrl();
    }
}
