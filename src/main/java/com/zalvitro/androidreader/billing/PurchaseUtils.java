/*
 * Converts between edition ids and store skus of the form "edition" plus the id, e.g. 42 and
 * "edition42".
 */
package com.zalvitro.androidreader.billing;

import com.zalvitro.androidreader.util.Logger;

public final class PurchaseUtils {

    public static String toSku(Long editionId) {
        return "edition" + editionId;
    }

    static long parseEditionId(String s) {
        try {
            // Every occurrence of "edition" is removed before parsing; text that is still not a
            // number yields 0, which applyToEditions skips.
            return Long.parseLong(s.replace("edition", ""));
        } catch (NumberFormatException nfe) {
            Logger.error("PurchaseUtils", "Cannot retrieve edition ID from sku '" + s + "'");
            return 0;
        }
    }

}
