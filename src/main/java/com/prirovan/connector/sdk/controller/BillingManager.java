/*
 * Wraps a Play Billing BillingClient for subscription products: it creates and connects the
 * client, queries owned subscriptions and product details, launches purchase flows and
 * acknowledges purchases. Connection results go to the init listener. Every purchase outcome,
 * every failure and a successful connect are forwarded to the PurchaseEventListener, which drives
 * the rest of the purchase handling. The client field is shared state: it is null before connect()
 * and after a disconnect, and most methods check readiness first. PurchaseStorage is written when
 * a flow starts, so the developer payload can be read back when the purchase is acknowledged.
 */
package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connect with the External In App Purchase Service.
 */
class BillingManager implements PurchasesUpdatedListener {
    private Context context;
    private BillingClient billingClient;
    /**
     * May be null, and every use here is guarded.
     */
    private InitInAppPurchasesListener initListener;

    /**
     * Used without null checks, so the constructor must be given a listener.
     */
    private PurchaseEventListener purchaseListener;

    private PurchaseStorage storage;

    BillingManager(Context context, PurchaseStorage storage,
                   InitInAppPurchasesListener initListener, PurchaseEventListener purchaseListener) {
        this.context = context;
        this.storage = storage;
        this.initListener = initListener;
        this.purchaseListener = purchaseListener;
    }

    /** Reports billing connection changes to the listeners. */
    private BillingClientStateListener connectionListener = new BillingClientStateListener() {

        @Override
        public void onBillingServiceDisconnected() {
            C1Logger.verbose("InAppBilling disconnected");
            // Ending and dropping the client makes the next connect() build and start a fresh one,
            // because connect only reuses a non-null client.
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
            if (initListener != null) {
                // Listeners implementing InitInAppPurchasesListener3 get a dedicated disconnect
                // callback. Plain listeners see the disconnect as a failure.
                if (initListener instanceof InitInAppPurchasesListener3) {
                    ((InitInAppPurchasesListener3) initListener).onPurchaseServiceDisconnected();
                } else {
                    initListener.onFailure(new Exception("Purchase service disconnected."));
                }
            }
        }

        @Override
        public void onBillingSetupFinished(final BillingResult billingResult) {
            int code = billingResult.getResponseCode();
            C1Logger.info("Connected BillingClient (Response Code " + code + ")");
            // Only an OK setup calls purchaseListener.onConnected, which lets the owner refresh
            // purchases. Any other code is reported only to the init listener, if there is one.
            if (code == BillingClient.BillingResponseCode.OK) {
                if (initListener != null) {
                    initListener.onPurchaseServiceConnected();
                }
                purchaseListener.onConnected();
            } else if (initListener != null) {
                initListener.onFailure(new Exception("Billing setup failed with code: " + code));
            }
        }
    };

    /** All purchase results are processed here. */
    @Override
    public void onPurchasesUpdated(
            BillingResult result, @Nullable List<Purchase> purchases) {
        C1Logger.info("[onPurchasesUpdated] with code: (" + result.getResponseCode() + ")");
        // A null list with OK, and every non-OK code including user cancellation, is reported as
        // ERROR_CODE_PURCHASE_FAILED. Each purchase in an OK list is forwarded one at a time.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            C1Logger.info("[onPurchasesUpdated] processing: " + purchases.size() + " purchases");
            for (Purchase purchase : purchases) {
                purchaseListener.onPurchaseUpdated(purchase);
            }
        } else {
            // Handle any other error codes.
            C1Logger.verbose("[onPurchasesUpdated] Error on purchase request (" + result.getResponseCode() + ")");
            purchaseListener.onPurchaseFailure(PurchaseController.ERROR_CODE_PURCHASE_FAILED,
                    "[onPurchasesUpdated] failed with BillingResponseCode: ("
                            + result.getResponseCode() + ") and message: " + result.getDebugMessage());
        }
    }

    /**
     * Returns an empty map when the client is not ready or the first query fails. Otherwise it
     * queries again through getActivePurchases and keys the result by SKU.
     */
    Map<String, PurchasedItem> getPurchasedItems() {
        HashMap<String, PurchasedItem> purchasedItemsMap = new HashMap<String, PurchasedItem>();
        if (!billingClient.isReady()) {
            C1Logger.verbose("In app billing client not ready");
            return purchasedItemsMap;
        } else {
            Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            int code = queryResult.getBillingResult().getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) {
                return toPurchasedItemMap(getActivePurchases());
            } else {
                C1Logger.verbose("Error requesting purchased items (Response Code " + code + ")");
                return purchasedItemsMap;
            }
        }
    }

    /**
     * Returns null, not an empty list, when the client is missing or not ready. The query returns
     * its result directly, so it runs on the calling thread.
     */
    List<Purchase> getActivePurchases() {
        if (!isBillingReady()) {
            return null;
        }
        Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return queryResult.getPurchasesList();
    }

    /**
     * There are three cases. With no client, one is created and starts connecting, and the outcome
     * arrives in connectionListener. A ready client only reports connected again to the init
     * listener. A client that is still connecting does nothing, leaving the pending setup callback
     * to report.
     */
    void connect() {
        if (billingClient == null) {
            billingClient = BillingClientFactory.createBillingClient(context, this);
            billingClient.startConnection(connectionListener);
        } else if (billingClient.isReady()) {
            if (initListener != null) {
                initListener.onPurchaseServiceConnected();
            }
        }
    }

    boolean isBillingReady() {
        return this.billingClient != null && this.billingClient.isReady();
    }

    void querySkuDetails(
            List<String> skuList, final WebServiceCallback<List<SkuDetails>> callback) {
        if (billingClient.isReady()) {

            SkuDetailsParams.Builder builder =
                    SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(builder.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                BillingResult result, List<SkuDetails> skuDetailsList) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // A null list on success becomes an empty list, so onSuccess never
                                // receives null.
                                if (skuDetailsList == null) {
                                    skuDetailsList = new ArrayList<>();
                                }
                                callback.onSuccess(ApiResponseStatus.OK, skuDetailsList);
                            } else {
                                callback.onFailure(new Exception(
                                        "[queryAvailableSubscriptions] failed with code: ("
                                                + result.getResponseCode() + ")"));
                            }
                        }
                    });
        } else {
            callback.onFailure(new Exception("Billing client unavailable"));
        }
    }

    /**
     * Entries are keyed by getSku(), so two purchases with the same SKU leave only the later one
     * in the map.
     */
    private Map<String, PurchasedItem> toPurchasedItemMap(List<Purchase> purchases) {
        Map<String, PurchasedItem> purchasedItemsMap = new HashMap();
        for (Purchase purchase : purchases) {
            String identifer = purchase.getSku();
            String json = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            PurchasedItem item = new PurchasedItem(identifer, json, signature);
            purchasedItemsMap.put(identifer, item);
        }
        return purchasedItemsMap;
    }

    /**
     * Fails at once through the event listener if the client is not ready. Otherwise it first
     * updates storage, then looks up the product's details asynchronously and launches the flow
     * with them.
     */
    void launchPurchase(final Activity activity, final String productId, final String developerPayload) {
        if (!isBillingReady()) {
            C1Logger.verbose("[makePurchase] In app billing service not available");
            purchaseListener.onPurchaseFailure(PurchaseController.ERROR_CODE_BILLING_SERVICE_UNAVAILABLE,
                    "makePurchase] BillingClient not available");
        } else {
            // These writes happen before the details query, so they stay in effect even if the
            // query or the flow later fails. A null payload removes any stored one.
            storage.removeProductIdentities(productId);
            storage.setDeveloperPayload(productId, developerPayload);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(productId)).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                    final int errorCode = result.getResponseCode();
                    switch (errorCode) {
                        case BillingClient.BillingResponseCode.OK:
                            // An OK response with no details is still treated as a failure, since
                            // there is nothing to launch the flow with.
                            if (list == null || list.isEmpty()) {
                                purchaseListener.onPurchaseFailure(PurchaseController.ERROR_CODE_PURCHASE_FAILED,
                                        "[makePurchase] failed to query: " + productId);
                                return;
                            }
                            C1Logger.verbose("[makePurchase] start flow for: " + productId +
                                    " stored payload: " + developerPayload);
                            // Only the first details entry is used, because the query asked for a
                            // single id.
                            BillingFlowParams params = BillingFlowParams.newBuilder()
                                    .setSkuDetails(list.get(0)).build();
                            // The flow's outcome is not returned here; it arrives later in
                            // onPurchasesUpdated.
                            billingClient.launchBillingFlow(activity, params);
                            break;
                        default:
                            purchaseListener.onPurchaseFailure(PurchaseController.ERROR_CODE_PURCHASE_FAILED,
                                    "[makePurchase] failed to query SkuDetails with BillingResponseCode: ("
                                            + errorCode + ") and message: " + result.getDebugMessage());
                    }
                }
            });
        }
    }

    void acknowledgePurchase(final Purchase purchase, final String developerPayload,
                             final AcknowledgeCallback callback) {
        // When the client is not ready, the callback runs synchronously with a built
        // SERVICE_DISCONNECTED result and a null purchase.
        if (!isBillingReady()) {
            callback.onAcknowledged(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build(), null);
            return;
        }

        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        // A null payload is simply not set on the params.
        if (developerPayload != null) {
            builder.setDeveloperPayload(developerPayload);
        }
        builder.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgeParams = builder.build();

        billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                C1Logger.verbose("[acknowledgePurchase] acknowledged purchase: "
                        + purchase.getSku() + " with payload: " + developerPayload
                        + " success: " + (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        + " responseCode: " + result.getResponseCode());
                // On success the active purchases are queried again, so the callback receives the
                // refreshed Purchase with the same order id. The callback runs once per match, and
                // not at all if no active purchase has that order id.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : getActivePurchases()) {
                        if (purchase.getOrderId().equals(p.getOrderId())) {
                            callback.onAcknowledged(result, p);
                        }
                    }
                } else {
                    callback.onAcknowledged(result, null);
                }
            }
        });
    }

    /**
     * Does nothing when already disconnected. Afterwards connect() creates a new client.
     */
    void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    interface AcknowledgeCallback {
        /**
         * purchase is null whenever the result is not OK or the client was not ready.
         */
        void onAcknowledged(@NonNull BillingResult result, @Nullable Purchase purchase);
    }

    interface PurchaseEventListener {
        void onConnected();
        void onPurchaseUpdated(Purchase purchase);
        /**
         * From this class errorCode is ERROR_CODE_PURCHASE_FAILED or
         * ERROR_CODE_BILLING_SERVICE_UNAVAILABLE, and the message includes the billing response
         * code when there is one.
         */
        void onPurchaseFailure(int errorCode, String message);
    }
}
