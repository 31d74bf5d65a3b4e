package com.zalvitro.androidreader.fragments;

import android.os.Bundle;

/**
 * The drawer's viewer. It loads the bundled wrapper page when created.
 */
public class SideFragment extends ViewerFragment {
    public static final String WRAPPER_URL = "file:///android_asset/content/wrapper/index.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view does not exist yet; ViewerFragment keeps the URL and loads it once its WebView
        // is made.
        loadUrl(WRAPPER_URL);
    }
}
