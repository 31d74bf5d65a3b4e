package com.zalvitro.androidreader.util;

import org.json.JSONObject;

/**
 * One entry of the category list the viewer sends for the toolbar's spinner.
 */
public class Category {

    private final JSONObject json;

    public Category(JSONObject json) {
        this.json = json;
    }

    /** The "key" field, null when absent. */
    public String getKey() {
        // Only a missing key gives null. A JSON null comes back as the text "null", and a number
        // comes back as its text.
        return json.optString("key", null);
    }

    /** The "id" field, null when absent. */
    public String getId() {
        return json.optString("id", null);
    }

    /** The "value" field as parsed (string, number, boolean, JSONObject or JSONArray), null when absent. */
    public Object getValue() {
        return json.opt("value");
    }

    public boolean isSelected() {
        // A missing value reads false; Android's optBoolean also accepts the text "true".
        return json.optBoolean("selected", false);
    }
}
