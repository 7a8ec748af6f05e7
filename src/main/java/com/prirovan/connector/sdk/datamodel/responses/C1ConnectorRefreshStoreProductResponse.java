/*
 * Holds the store's details of one product. The value is null until set, and also when the store
 * has no such product.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;

/**
 * The store's details of one product, null when the store does not know it.
 */
public class C1ConnectorRefreshStoreProductResponse {

    private SkuDetails product;

    public SkuDetails getProduct() {
        return product;
    }

    public void setProduct(SkuDetails product) {
        this.product = product;
    }
}
