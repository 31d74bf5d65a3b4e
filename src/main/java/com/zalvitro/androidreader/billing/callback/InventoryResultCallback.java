/*
 * Reports overall success, an error message and the resulting PurchaseInventory.
 */
package com.zalvitro.androidreader.billing.callback;

import com.zalvitro.androidreader.billing.PurchaseInventory;

public interface InventoryResultCallback {

    public void onFinished(Boolean allSuccessful, String errorMessage, PurchaseInventory inventory);
}
