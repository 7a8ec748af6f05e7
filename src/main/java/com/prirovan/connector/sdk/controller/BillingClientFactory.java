/*
 * Builds billing clients with the purchase listener attached and pending purchases enabled. Each
 * client comes back unconnected, so the caller must start its connection before it can query or
 * buy.
 */
package com.prirovan.connector.sdk.controller;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Builds the billing clients of the connector.
 */
public final class BillingClientFactory {

    private BillingClientFactory() {
    }

    /** A new, not yet connected client that reports purchase results to the listener. */
    public static BillingClient createBillingClient(Context context, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
    }
}
