package com.zalvitro.androidreader.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's display texts, looked up by dotted code (e.g. "msg.error"). The table is loaded from
 * the bundled strings.json at app start.
 */
public final class Strings {

    /**
     * A HashMap read and changed only while holding the class lock.
     */
    private static final Map<String, String> table = new HashMap<>();

    private Strings() {}

    /** The text for code, or code itself when the table has none. */
    public static synchronized String get(String code) {
        String text = table.get(code);
        // A missing text shows as its code, e.g. "msg.error", never as null.
        return text != null ? text : code;
    }

    /** Merges a JSON object of code to text into the table; malformed JSON is logged and ignored. */
    public static synchronized void load(String json) {
        try {
            JSONObject texts = new JSONObject(json);
            Iterator<String> codes = texts.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                table.put(code, texts.getString(code));
            }
        } catch (JSONException e) {
            // Malformed JSON fails in the constructor before any code is merged, so the table
            // stays as it was.
            Logger.error("Strings", "Could not load strings: " + e);
        }
    }
}
