// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: the products and item type a SKU details query asks about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Products and item type of a SKU details query. */
public class SkuDetailsParams {

    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        this.skusList = skusList;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    /** Collects the SKUs and type; the list is copied when set. */
    public static class Builder {

        private List<String> skusList = new ArrayList<>();
        private String skuType;

        private Builder() {}

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        /** One of the BillingClient.SkuType values. */
        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        /**
         * Accepts a missing type, unlike Play Billing, whose build throws.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList, skuType);
        }
    }
}
