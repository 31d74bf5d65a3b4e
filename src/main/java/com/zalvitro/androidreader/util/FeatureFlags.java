package com.zalvitro.androidreader.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's settings and switches, loaded from the bundled featureFlags.json at app start. A
 * later load overrides the keys it holds.
 */
public final class FeatureFlags {

    /**
     * Shared by all callers; every method reads or changes it only while holding the class lock.
     */
    private static final JSONObject flags = new JSONObject();

    private FeatureFlags() {}

    /** The flag as text (JSON text for an array or object), or "" when it is not set. */
    public static synchronized String getString(String key) {
        Object value = flags.opt(key);
        // A missing key and a JSON null both read as "".
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

    /** The flag as a boolean, false when it is not set. */
    public static synchronized boolean isEnabled(String key) {
        // Android's optBoolean also accepts the text "true" or "false"; anything else reads false.
        return flags.optBoolean(key, false);
    }

    /** Merges the keys of a JSON object over the current flags; malformed JSON is logged and ignored. */
    public static synchronized void load(String json) {
        try {
            JSONObject newFlags = new JSONObject(json);
            Iterator<String> keys = newFlags.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys are copied one by one, so a later load overwrites only its own keys. A JSON
                // null is stored and reads back as "".
                flags.put(key, newFlags.get(key));
            }
        } catch (JSONException e) {
            // Parsing fails before any key is copied, so malformed JSON leaves the current flags
            // as they were.
            Logger.error("FeatureFlags", "Could not load feature flags: " + e);
        }
    }
}
