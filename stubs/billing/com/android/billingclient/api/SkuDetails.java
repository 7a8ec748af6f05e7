// Stand-in for the billing library's class of that name (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A catalogue product. Its JSON string is its only state, so it can be stored as JSON. */
public class SkuDetails {
    /**
     * Lacks the library's equals and hashCode on this JSON, so equal products compare unequal.
     */
    private final String originalJson;

    public SkuDetails(String originalJson) throws JSONException {
        new JSONObject(originalJson);
        this.originalJson = originalJson;
    }

    public String getSku() {
        return field("productId");
    }

    public String getType() {
        return field("type");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }

    private String field(String name) {
        try {
            return new JSONObject(originalJson).optString(name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
