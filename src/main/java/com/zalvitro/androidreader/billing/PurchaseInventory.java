/*
 * Collects store price details and purchases, each keyed by sku, and tracks the verification of
 * each purchase. verifyAllPurchases marks every purchase pending and forwards its receipt through
 * the viewer action callback. Results come back one sku at a time through
 * setVerificationStateAndNotify, which runs the listener once no purchase is still pending.
 * getVerifiedPurchases then keeps only purchases in the verified state.
 */
package com.zalvitro.androidreader.billing;

import com.android.billingclient.api.SkuDetails;
import com.zalvitro.androidreader.billing.callback.SimpleCallback;
import com.zalvitro.androidreader.callbacks.ViewerActionCallback;
import com.zalvitro.androidreader.util.Logger;
import com.zalvitro.androidreader.util.PayloadEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PurchaseInventory {

    /**
     * Map from sku (String) to SkuDetails
     */
    private Map<String, SkuDetails> prices = new HashMap<>();

    /**
     * Map from sku (String) to Purchase
     */
    private Map<String, Purchase> purchases = new HashMap<>();

    private PurchaseInventory() {}

    public static PurchaseInventory create() {
        return new PurchaseInventory();
    }

    /**
     * Returns the live map, not a copy, so callers see and can change the inventory's prices.
     */
    public Map<String, SkuDetails> getPrices() {
        return prices;
    }

    /**
     * A key set view, so it reflects later putPurchase calls.
     */
    Set<String> getPurchaseSkus() {
        return purchases.keySet();
    }

    /**
     * Keys the result by each purchase's own sku, which matches the key putPurchase used.
     */
    public Map<String, Purchase> getVerifiedPurchases() {
        Map<String, Purchase> result = new HashMap<>();
        for (Map.Entry<String, Purchase> entry : purchases.entrySet()) {
            Purchase purchase = entry.getValue();
            if (purchase.getVerificationState().equals(Purchase.VerificationState.VERIFIED)) {
                result.put(purchase.getSku(), purchase);
            }
        }
        return result;
    }

    public void markAllFailed() {
        for (Purchase p : purchases.values()) {
            p.setVerificationState(Purchase.VerificationState.FAILED);
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Marks the purchase of the given sku as at the given stage and notifies the given listener
     * if this is the last purchase of them all.
     */
    public void setVerificationStateAndNotify(String sku, Purchase.VerificationState verificationState, SimpleCallback listener) {
        setVerificationState(sku, verificationState);
        // The scan runs on every call, even for an unknown sku. The listener therefore fires
        // whenever no purchase remains pending, possibly more than once, and at once if the
        // inventory holds no purchases. Example: states VERIFIED, FAILED, FAILED count as finished
        // with a count of 2.
        boolean finished = true;
        int count = 0;

        for (Purchase p : purchases.values()) {
            if (p.getVerificationState() == Purchase.VerificationState.PENDING) {
                finished = false;
            } else if (p.getVerificationState() == Purchase.VerificationState.FAILED) {
                count++;
            }
        }

        if (finished) {
            Logger.info("PurchaseInventory", "Finished verifying all purchases.");
            if (count > 0) {
                Logger.error("PurchaseInventory", "Number of purchases failed to verify: " + count);
            }
            listener.onFinished();
        }
    }

    public void setVerificationState(String sku, Purchase.VerificationState state) {
        if (purchases.containsKey(sku)) {
            Purchase p = purchases.get(sku);
            p.setVerificationState(state);
        }
    }

    public void verifyAllPurchases(ViewerActionCallback callback) {
        for (Purchase p : purchases.values()) {
            // Each purchase is set to pending just before its own request goes out, always with
            // the request type postInventoryQuery.
            p.setVerificationState(Purchase.VerificationState.PENDING);
            sendVerificationRequest(p, "postInventoryQuery", callback);
        }
    }

    public void sendVerificationRequest(Purchase purchase, String type, ViewerActionCallback callback) {
        String purchaseData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        String packageName = purchase.getPackageName();

        // The encoded purchase data is passed as is, while the encoded signature, the type and the
        // encoded package name are each wrapped in double quotes.
        callback.runViewerAction("AppApi.purchasing.verifyPurchaseReceipt", PayloadEncoder.encode(purchaseData), "\"" + PayloadEncoder.encode(signature) + "\"", "\"" + type + "\"", "\"" + PayloadEncoder.encode(packageName) + "\"");

        Logger.info("PurchaseInventory", "Sent verification request for purchase with details: type=" + type + "; sku=" + purchase.getSku() + "; purchaseData=" + purchase.getOriginalJson() + "; signature=" + purchase.getSignature());
    }

    void putPrice(SkuDetails price) {
        prices.put(price.getSku(), price);
    }

    /**
     * A later purchase with the same sku replaces the earlier one.
     */
    public void putPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

}
