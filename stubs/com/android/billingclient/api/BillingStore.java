// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the in-memory store of products and owned purchases that the stand-in BillingClient
// answers from. It starts empty; only tests fill it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Products for sale, owned purchases, and which SKUs the next purchase flow may buy. */
public final class BillingStore {

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Set<String> allowed = new HashSet<>();
    private static int failureCode = BillingClient.BillingResponseCode.ERROR;
    private static String failureMessage = "unpaid";

    private BillingStore() {}

    /** Offers a product; one with the same SKU is replaced. */
    public static synchronized void addProduct(SkuDetails product) {
        products.put(product.getSku(), product);
    }

    /** Records a purchase as owned. */
    public static synchronized void addPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** Lets the next purchase flow for this SKU succeed. */
    public static synchronized void allowPurchase(String sku) {
        allowed.add(sku);
    }

    /** Sets what a purchase flow that was not allowed answers with (default ERROR, "unpaid"). */
    public static synchronized void setPurchaseFailure(int responseCode, String debugMessage) {
        failureCode = responseCode;
        failureMessage = debugMessage;
    }

    /** A copy of the owned purchases. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /** Empties the store and restores the default failure. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        allowed.clear();
        failureCode = BillingClient.BillingResponseCode.ERROR;
        failureMessage = "unpaid";
    }

    /** The stored products among these SKUs, in the SKUs' order. */
    static synchronized List<SkuDetails> findProducts(List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails product = products.get(sku);
            if (product != null && !found.contains(product)) {
                found.add(product);
            }
        }
        return found;
    }

    /** Uses up the permission for this SKU; true if there was one. */
    static synchronized boolean takeAllowance(String sku) {
        return allowed.remove(sku);
    }

    static synchronized BillingResult failure() {
        return new BillingResult(failureCode, failureMessage);
    }

    /** Removes the owned purchase with this token; true if there was one. */
    static synchronized boolean removePurchase(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                owned.remove(i);
                return true;
            }
        }
        return false;
    }
}
