// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: a client that answers every call at once, on the calling thread, from BillingStore. The
// service is always available, but nothing is paid unless a test allows it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Connects to the (stand-in) billing service and runs queries, purchases and consumes. */
public class BillingClient {

    /** Response codes of BillingResult. */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    /** Item types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {}
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here. The real builder keeps it, and its build() throws when it is
     * null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Answers OK at once: the stand-in service is always there. */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(ok());
    }

    /** Answers OK with the owned purchases; everything in the store is an in-app item. */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = SkuType.INAPP.equals(skuType)
                ? BillingStore.getOwnedPurchases() : new ArrayList<Purchase>();
        listener.onQueryPurchasesResponse(ok(), purchases);
    }

    /** Answers OK with the stored products whose SKU was asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = SkuType.INAPP.equals(params.getSkuType())
                ? BillingStore.findProducts(params.getSkusList()) : new ArrayList<SkuDetails>();
        listener.onSkuDetailsResponse(ok(), found);
    }

    /**
     * Buys the product if BillingStore allowed it, recording a new owned purchase; otherwise fails
     * with the store's failure code. Either way the outcome goes to the PurchasesUpdatedListener
     * too.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        if (!BillingStore.takeAllowance(sku)) {
            BillingResult failure = BillingStore.failure();
            // The listener hears the outcome before this returns. The real client returns at once
            // and tells the listener later, after the purchase screen.
            purchasesUpdatedListener.onPurchasesUpdated(failure, null);
            return failure;
        }
        Purchase purchase = newPurchase(sku, activity.getPackageName());
        BillingStore.addPurchase(purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        BillingResult result = ok();
        purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
        return result;
    }

    /** Removes the owned purchase with the params' token; answers ITEM_NOT_OWNED if none. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed = BillingStore.removePurchase(params.getPurchaseToken());
        if (listener != null) {
            BillingResult result = removed ? ok()
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
            listener.onConsumeResponse(result, params.getPurchaseToken());
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** A purchased, unacknowledged purchase of this SKU with a fresh token. */
    private static Purchase newPurchase(String sku, String packageName) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.STANDIN-" + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects the listener and options of a new client. */
    public static class Builder {

        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        /** Throws unless a listener was set and pending purchases were enabled. */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled");
            }
            return new BillingClient(listener);
        }
    }
}
