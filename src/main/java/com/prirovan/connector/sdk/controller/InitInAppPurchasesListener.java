/*
 * The app implements this pair of callbacks to hear whether billing setup succeeded or failed.
 */
package com.prirovan.connector.sdk.controller;

/**
 * Implemented by the app to learn whether the purchase service could be connected.
 */
public interface InitInAppPurchasesListener {

    void onPurchaseServiceConnected();

    void onFailure(Exception exception);
}
