// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the response code and debug message of a billing call.
package com.android.billingclient.api;

/** Response code and debug message of a billing call. */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** One of the BillingClient.BillingResponseCode values. */
    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
