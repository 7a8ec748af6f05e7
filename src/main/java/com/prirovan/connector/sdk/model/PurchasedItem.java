/*
 * Holds a product identifier, the store's purchase JSON and its signature, immutable and exactly
 * as given. Nothing here parses or checks them.
 */
package com.prirovan.connector.sdk.model;

/**
 * A purchased product with the store's purchase data and signature.
 */
public class PurchasedItem {

    private final String identifier;
    private final String json;
    private final String signature;

    public PurchasedItem(String identifier, String json, String signature) {
        this.identifier = identifier;
        this.json = json;
        this.signature = signature;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }
}
