/*
 * App-side purchase record built from a Billing library purchase. createInstance lets Gson fill
 * the fields whose names match keys in the purchase's original JSON, then sets the raw JSON,
 * signature, token, platform object and package name, and starts verification at PENDING.
 * Verification state is later changed through setVerificationState.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

public class Purchase {

    public enum VerificationState {
        PENDING, VERIFIED, FAILED
    }

    private static final Gson gson = new Gson();

    static Purchase createInstance(com.android.billingclient.api.Purchase skuPurchase, final String packageName) {
        // Gson fills fields by name, so a JSON key with no matching field is ignored, and a field
        // with no matching key keeps its default.
        Purchase purchase = gson.fromJson(skuPurchase.getOriginalJson(), Purchase.class);
        purchase.originalJson = skuPurchase.getOriginalJson();
        purchase.signature = skuPurchase.getSignature();
        purchase.token = skuPurchase.getPurchaseToken();
        purchase.originalPurchase = skuPurchase;
        // Every new instance starts unverified.
        purchase.verificationState = VerificationState.PENDING;
        purchase.packageName = packageName;
        return purchase;
    }

    /** Package name of application. */
    private String packageName;
    /** Order identifier. */
    private String orderId;
    /**
     * Stays "inapp" unless the JSON supplies an itemType key.
     */
    private String itemType = "inapp";

    private String productId;
    private boolean autoRenewing;
    private int purchaseState;
    /** String token for this order. */
    private String token;
    private long purchaseTime;
    private String signature;
    /** JSON representation of the Purchase object. */
    private String originalJson;
    private com.android.billingclient.api.Purchase originalPurchase;
    private VerificationState verificationState;

    String getOriginalJson() {
        return originalJson;
    }
    public com.android.billingclient.api.Purchase getOriginalPurchase() {
        return originalPurchase;
    }

    public String getPackageName() {
        return packageName;
    }
    int getPurchaseState() {
        return purchaseState;
    }
    String getSignature() {
        return signature;
    }
    /**
     * The SKU is the productId read from the purchase JSON.
     */
    public String getSku() {
        return productId;
    }
    public String getToken() {
        return token;
    }
    VerificationState getVerificationState() {
        return verificationState;
    }
    void setVerificationState(VerificationState verificationState) {
        this.verificationState = verificationState;
    }
}
