/*
 * Callback handed a PurchaseInventory once it is ready.
 */
package com.zalvitro.androidreader.billing.callback;

import com.zalvitro.androidreader.billing.PurchaseInventory;

public interface InventoryCallback {

    public void onInventoryLoaded(PurchaseInventory inventory);
}
