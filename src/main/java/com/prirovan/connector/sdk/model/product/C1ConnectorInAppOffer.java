/*
 * Pairs a backend offer id with the store's product details, which stay null until
 * setSkuDetailsInformation fills them in.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.SkuDetails;

import java.util.Objects;

/**
 * An offer of the backend, identified by its product id, with the store's product details once
 * they are known.
 */
public class C1ConnectorInAppOffer {

    private String identifier;
    private SkuDetails storeProduct;

    public String getIdentifier() {
        return identifier;
    }

    public SkuDetails getStoreProduct() {
        return storeProduct;
    }

    /** Takes identifier and store product from the store's details. */
    public void setSkuDetailsInformation(SkuDetails skuDetails) {
        // The identifier is taken from the details, so an offer built this way always matches its
        // store product.
        this.identifier = skuDetails.getSku();
        this.storeProduct = skuDetails;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the identifier. Two offers with the same id but different store
        // details are equal, and a set keeps only one of them.
        return o instanceof C1ConnectorInAppOffer
                && Objects.equals(identifier, ((C1ConnectorInAppOffer) o).identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifier);
    }
}
