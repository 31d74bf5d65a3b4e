package com.zalvitro.androidreader.util;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes text from the web viewer: URI-unescaped, then Base64-decoded to UTF-8. The inverse of
 * PayloadEncoder.
 */
public final class PayloadDecoder {

    private PayloadDecoder() {}

    public static String decode(String payload) {
        // Uri.decode runs first to undo PayloadEncoder's escaping. Malformed Base64 throws
        // IllegalArgumentException.
        byte[] bytes = Base64.decode(Uri.decode(payload), Base64.DEFAULT);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
