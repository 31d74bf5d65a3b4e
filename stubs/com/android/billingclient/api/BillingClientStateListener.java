// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the callback for the end of BillingClient.startConnection.
package com.android.billingclient.api;

/** Told when the connection to the billing service is set up or lost. */
public interface BillingClientStateListener {

    /** Called once the connection attempt has an answer. */
    void onBillingSetupFinished(BillingResult billingResult);

    /** Called when an established connection is lost. */
    void onBillingServiceDisconnected();
}
