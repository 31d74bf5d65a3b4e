package com.zalvitro.androidreader.downloads;

import com.zalvitro.androidreader.downloads.enums.AccessibilityType;

import java.util.Locale;

/**
 * Whether the user has access to one edition, and how the edition can be obtained. Stored
 * through Gson by AccessManager.
 */
public class Access {

    /**
     * Gson reads and writes these by field name, so renaming a field loses that value in records
     * already stored.
     */
    private long editionId;
    private boolean hasAccess;
    private AccessibilityType accessibility;

    /**
     * Used by Gson; the defaults stay for fields missing from the JSON.
     */
    private Access() {
        editionId = 0;
        hasAccess = false;
        accessibility = AccessibilityType.ACQUIRABLE;
    }

    public static Access create(long editionId, boolean hasAccess, AccessibilityType type) {
        Access result = new Access();
        result.editionId = editionId;
        result.hasAccess = hasAccess;
        // A null type is allowed; getAccessibility then reports ACQUIRABLE.
        result.accessibility = type;
        return result;
    }

    /**
     * The answer for an unknown key or edition: no access, edition 0, acquirable.
     */
    public static Access createFalseAccess() {
        return create(0, false, AccessibilityType.ACQUIRABLE);
    }

    public long getEditionId() {
        return editionId;
    }

    /**
     * Stored JSON with a null or unknown type reads as ACQUIRABLE, like a false access.
     */
    public AccessibilityType getAccessibility() {
        return (accessibility == null) ? AccessibilityType.ACQUIRABLE : accessibility;
    }

    /**
     * The type's lower-case name; Locale.ROOT keeps it the same in every device locale.
     */
    public String getAccessibilityString() {
        // For example, PURCHASABLE becomes "purchasable".
        return getAccessibility().name().toLowerCase(Locale.ROOT);
    }

}
