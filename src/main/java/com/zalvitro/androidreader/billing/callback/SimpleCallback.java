/*
 * Completion callback; PurchaseInventory runs it once no verification is pending.
 */
package com.zalvitro.androidreader.billing.callback;

public interface SimpleCallback {

    public void onFinished();
}
