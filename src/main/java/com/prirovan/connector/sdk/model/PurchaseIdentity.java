/*
 * A value object for the stored sets of registered and assigned purchases. Equality and the hash
 * use the product id and the token together, and either may be null.
 */
package com.prirovan.connector.sdk.model;

import com.android.billingclient.api.Purchase;

import java.util.Objects;

/**
 * Identifies a purchase by its product id and purchase token, as stored by the connector.
 */
public class PurchaseIdentity {

    private String productId;
    private String purchaseToken;

    /**
     * The product id is taken from the purchase's sku, the same value WebService sends as
     * productId.
     */
    public PurchaseIdentity(Purchase purchase) {
        this(purchase.getSku(), purchase.getPurchaseToken());
    }

    public PurchaseIdentity(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PurchaseIdentity)) return false;
        PurchaseIdentity that = (PurchaseIdentity) o;
        // Both parts must match. The same token under another product id is a different identity.
        return Objects.equals(productId, that.productId)
                && Objects.equals(purchaseToken, that.purchaseToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productId, purchaseToken);
    }
}
