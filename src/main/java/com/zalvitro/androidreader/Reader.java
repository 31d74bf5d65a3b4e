/*
 * Keeps one instance each of the storage, crypto, preferences and session helpers in static
 * fields, which onCreate sets once and the static getters hand out anywhere in the process; every
 * getter returns null until onCreate has run. The two bundled JSON assets are then read as text
 * and passed to FeatureFlags and Strings, each in its own try, so a failed read is logged and the
 * other still loads.
 */
package com.zalvitro.androidreader;

import android.app.Application;
import android.content.Context;

import com.zalvitro.androidreader.preferences.Preferences;
import com.zalvitro.androidreader.util.Crypto;
import com.zalvitro.androidreader.util.FeatureFlags;
import com.zalvitro.androidreader.util.FileStorage;
import com.zalvitro.androidreader.util.Logger;
import com.zalvitro.androidreader.util.SessionStore;
import com.zalvitro.androidreader.util.Strings;

import java.io.IOException;

/**
 * The application: creates the app-wide singletons before any activity runs and loads the
 * bundled feature flags and strings.
 */
public class Reader extends Application {

    /**
     * Holds the Application itself, so it stays valid for the whole process rather than being tied
     * to one activity.
     */
    private static Context context;
    private static FileStorage storage;
    private static Crypto crypto;
    private static Preferences preferences;
    private static SessionStore sessionStore;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        storage = new FileStorage(this);
        crypto = new Crypto(this);
        preferences = new Preferences(this);
        sessionStore = new SessionStore(this);

        // A missing or unreadable asset is only logged, and startup carries on without it.
        try {
            FeatureFlags.load(readAsset("featureFlags.json"));
        } catch (IOException e) {
            Logger.error("Reader", "Could not read featureFlags.json: " + e);
        }
        try {
            Strings.load(readAsset("strings.json"));
        } catch (IOException e) {
            Logger.error("Reader", "Could not read strings.json: " + e);
        }
    }

    private String readAsset(String name) throws IOException {
        return FileStorage.readText(getAssets().open(name));
    }

    /** The application context. */
    public static Context getContext() {
        return context;
    }

    public static FileStorage getStorage() {
        return storage;
    }

    public static Crypto getCrypto() {
        return crypto;
    }

    public static Preferences getPreferences() {
        return preferences;
    }

    public static SessionStore getSessionStore() {
        return sessionStore;
    }
}
