/*
 * Adds a disconnect callback to the connect and failure callbacks of the base listener.
 */
package com.prirovan.connector.sdk.controller;

/**
 * An {@link InitInAppPurchasesListener} that is also told when the purchase service disconnects.
 */
public interface InitInAppPurchasesListener3 extends InitInAppPurchasesListener {

    void onPurchaseServiceDisconnected();
}
