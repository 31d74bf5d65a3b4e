// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the answer to BillingClient.queryPurchasesAsync.
package com.android.billingclient.api;

import java.util.List;

/** Receives the owned purchases of one item type. */
public interface PurchasesResponseListener {

    /** Called with the query's result and the owned purchases (never null). */
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
