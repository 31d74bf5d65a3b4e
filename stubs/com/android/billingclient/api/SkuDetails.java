// Stand-in for the Play Billing client library, which needs the Play Store that this build cannot
// have: a product's details, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product offered for sale, described by JSON with "productId" and "price". */
public class SkuDetails {

    private final String originalJson;
    private final JSONObject json;

    /** Parses the product JSON; throws if it is not a JSON object. */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    /** The formatted price, e.g. "$1.99". */
    public String getPrice() {
        return json.optString("price");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
