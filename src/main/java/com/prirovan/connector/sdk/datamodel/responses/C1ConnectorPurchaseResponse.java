/*
 * The backend's record of one purchase for a user. Moshi fills it from JSON, and it is read only
 * through getters.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A purchase as the backend holds it for a user.
 */
public class C1ConnectorPurchaseResponse {

    private String userId;
    private String productId;
    private String purchaseToken;
    private String orderId;

    public String getUserId() {
        return userId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
