// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the client-wide listener told the outcome of each purchase flow.
package com.android.billingclient.api;

import java.util.List;

/** Told the outcome of a purchase flow. */
public interface PurchasesUpdatedListener {

    /** Called with the flow's result and its purchases, or null when it failed. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
