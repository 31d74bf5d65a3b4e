package com.zalvitro.androidreader.util;

import org.json.JSONObject;

/**
 * Turns text into a quoted JavaScript string literal, for arguments of viewer actions.
 */
public final class JsEscaper {

    private JsEscaper() {}

    /** A null string gives the empty literal "". */
    public static String escape(String s) {
        // JSON leaves U+2028 and U+2029 as they are, but older WebViews end a JavaScript string
        // literal at them.
        return JSONObject.quote(s).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
}
