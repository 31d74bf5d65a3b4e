// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the answer to BillingClient.querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

/** Receives the details of the queried products. */
public interface SkuDetailsResponseListener {

    /** Called with the query's result and the known products among those asked for. */
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
