/*
 * Moshi fills the private fields from the backend's JSON, and there are no setters. A field that
 * is missing from the JSON stays null.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import java.util.List;

/**
 * The purchases that the backend assigned to the user.
 */
public class C1ConnectorAssignPurchasesResponse {

    private String userId;
    private List<C1ConnectorPurchaseResponse> purchases;

    public String getUserId() {
        return userId;
    }

    public List<C1ConnectorPurchaseResponse> getPurchases() {
        return purchases;
    }
}
