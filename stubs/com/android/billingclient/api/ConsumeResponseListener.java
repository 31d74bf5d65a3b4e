// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the answer to BillingClient.consumeAsync.
package com.android.billingclient.api;

/** Told whether a purchase was consumed. */
public interface ConsumeResponseListener {

    /** Called with the result and the token of the purchase asked to be consumed. */
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
