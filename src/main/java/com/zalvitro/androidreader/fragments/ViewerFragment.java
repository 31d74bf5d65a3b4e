package com.zalvitro.androidreader.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zalvitro.androidreader.util.Logger;

import java.util.Arrays;

/**
 * A fragment holding one WebView of the web viewer, with JavaScript on and the viewer's bridge
 * registered. The WebView is kept while the fragment is detached, so its page survives; a URL
 * loaded before the view exists is loaded once it does.
 */
public class ViewerFragment extends Fragment {
    protected WebView webView;
    private String url;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the WebView. Later calls reuse it, so the page and its
        // history survive.
        if (webView == null) {
            webView = new WebView(requireContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(createWebViewClient());
            webView.addJavascriptInterface(new JavascriptBridge(requireActivity()), JavascriptBridge.NAME);
            // A URL given to loadUrl before the view existed is loaded now.
            if (url != null) {
                webView.loadUrl(url);
            }
        } else if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // A reused WebView has been taken out of its old parent above, because adding a view that
        // still has a parent throws.
        return webView;
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    public void loadUrl(String url) {
        // The URL is kept even when there is no WebView yet, so onCreateView can load it and
        // getUrl reports it.
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * The URL last loaded, or null before any.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Evaluates action(arg1,arg2,...) in the page; the arguments are already JavaScript literals.
     */
    public void runAction(String action, String... args) {
        // Arguments are joined as given. For example, action "show" with args "1" and "\"a\""
        // gives show(1,"a").
        String script = action + "(" + String.join(",", args) + ")";
        // Before onCreateView the action is logged and dropped, not queued.
        if (webView == null) {
            Logger.error("ViewerFragment", "No page to run " + script + " in");
            return;
        }
        webView.evaluateJavascript(script, null);
    }
}
