package com.zalvitro.androidreader.util;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for the web viewer: Base64 of the UTF-8 bytes, then URI-escaped, so "+", "/" and
 * "=" travel as "%2B", "%2F" and "%3D". PayloadDecoder reverses it.
 */
public final class PayloadEncoder {

    private PayloadEncoder() {}

    public static String encode(String text) {
        // NO_WRAP keeps the Base64 on one line; any line breaks would otherwise travel escaped as
        // %0A.
        String base64 = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return Uri.encode(base64);
    }
}
