/*
 * Opens the private "preferences" store once and gives that same SharedPreferences to a single
 * EditionPreferences, so plain boolean settings and the edition mode share one file.
 */
package com.zalvitro.androidreader.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's remembered settings, kept in the "preferences" SharedPreferences.
 */
public class Preferences {

    private final SharedPreferences prefs;
    private final EditionPreferences editionPreferences;

    public Preferences(Context context) {
        this.prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        this.editionPreferences = new EditionPreferences(prefs);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and saves to disk later, so getBoolean sees
        // the new value right away.
        prefs.edit().putBoolean(key, value).apply();
    }

    public EditionPreferences getEditionPreferences() {
        return editionPreferences;
    }
}
