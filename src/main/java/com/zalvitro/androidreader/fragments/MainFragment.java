package com.zalvitro.androidreader.fragments;

import android.content.Intent;
import android.net.Uri;

import air.com.yudu.ReaderAIR3217861.R;

import com.zalvitro.androidreader.ViewerBridge;

import java.net.URI;

/**
 * The main viewer: the pages, edition lists and custom tabs of the web viewer.
 */
public class MainFragment extends ViewerFragment {

    /**
     * Resolves a URL relative to the page shown; with no page it is returned as given.
     */
    public String resolveUrl(String url) {
        // java.net.URI drops the empty authority of file:/// URLs; the viewer's form is kept.
        return getUrl() == null ? url
                : URI.create(getUrl()).resolve(url).toString().replaceFirst("^file:/(?!/)", "file:///");
    }

    /**
     * An external tab opens outside the app; an internal one loads here.
     */
    public void loadCustomTab(String url, String source, boolean isExternal) {
        // An external link hands the activity a VIEW intent; the main viewer's page and URL stay
        // as they were.
        if (isExternal) {
            ((ViewerBridge) requireActivity()).startActivitySafely(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.string.browser_intent_failure_message);
        } else {
            // An internal tab replaces the page, so later resolveUrl calls resolve against it.
            loadUrl(url);
        }
    }
}
