package com.zalvitro.androidreader.billing.callback;

import com.zalvitro.androidreader.billing.Purchase;

/**
 * Reports a purchase outcome: on success the purchase, otherwise the error message and whether it
 * should be shown to the user.
 */
public interface PurchaseCallback {

    public void onPurchaseFinished(Boolean succeeded, String message, Boolean showError, Purchase purchase);
}
