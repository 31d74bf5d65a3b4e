package com.zalvitro.androidreader.billing.callback;

import com.zalvitro.androidreader.billing.Purchase;

/**
 * Reports a purchase outcome. When the item is already owned, the existing purchase is passed as
 * well.
 */
public interface PurchaseCallback {

    public void onPurchaseFinished(Boolean succeeded, String sku, Boolean alreadyOwned, Purchase existingPurchase);
}
