package com.zalvitro.androidreader.downloads.enums;

/**
 * How an edition can be obtained: acquired for free, bought, or already purchased.
 */
public enum AccessibilityType {
    /**
     * Gson stores these by name; a renamed constant reads back from stored records as null.
     */
    ACQUIRABLE,
    PURCHASABLE,
    PURCHASED
}
