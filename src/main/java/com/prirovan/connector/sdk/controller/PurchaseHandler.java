package com.prirovan.connector.sdk.controller;

import com.android.billingclient.api.Purchase;

/**
 * Implemented by the app to learn how its purchases end.
 */
public interface PurchaseHandler {

    /** The purchase is acknowledged, and assigned to the stored user if there is one. */
    void onPurchaseSuccess(Purchase purchase);

    /**
     * @param errorCode one of the {@code ERROR_CODE_*} constants of {@link PurchaseController}
     */
    void onPurchaseFailure(int errorCode, String message);
}
