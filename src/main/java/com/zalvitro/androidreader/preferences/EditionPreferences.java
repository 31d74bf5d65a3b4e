package com.zalvitro.androidreader.preferences;

import android.content.SharedPreferences;

/**
 * The remembered answer to "open this edition live or download it": ask each time (the default),
 * always open live, or always download.
 */
public class EditionPreferences {

    private static final String KEY = "editionOpenMode";
    private static final String ASK = "ask";
    private static final String LIVE = "live";
    private static final String DOWNLOAD = "download";

    private final SharedPreferences prefs;

    EditionPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean shouldDownload() {
        return DOWNLOAD.equals(getMode());
    }

    public boolean shouldOpenLive() {
        return LIVE.equals(getMode());
    }

    public void rememberOpenLive() {
        setMode(LIVE);
    }

    public void rememberDownload() {
        setMode(DOWNLOAD);
    }

    /** Back to asking each time. */
    public void forget() {
        setMode(ASK);
    }

    private String getMode() {
        // A missing key reads as ASK. An unknown stored value makes both should methods false, the
        // same as asking.
        return prefs.getString(KEY, ASK);
    }

    private void setMode(String mode) {
        // apply() writes to disk in the background, but reads made right after already see the new
        // value.
        prefs.edit().putString(KEY, mode).apply();
    }
}
