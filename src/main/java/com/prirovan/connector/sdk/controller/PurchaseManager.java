/*
 * Sits between billing and the WebService. Purchases become backend assignment or registration
 * requests, and each request the backend accepts is written to PurchaseStorage before the caller's
 * callback runs. The stored identities keep it from resending: assignments go only for the
 * purchases that storage returns as unassigned, and a registration stops when its identity is
 * already stored for the user. A failure goes to the caller's callback when there is one,
 * otherwise to the PurchaseHandler with an error code, and to neither when both are null.
 */
package com.prirovan.connector.sdk.controller;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers purchases with the connector backend and assigns them to users, keeping
 * {@link PurchaseStorage} up to date with what the backend has accepted.
 */
class PurchaseManager {

    private final WebService webService;
    private final BillingManager billingManager;
    private final PurchaseStorage storage;
    /**
     * Both listeners may be null; every use below checks first.
     */
    private final InitInAppPurchasesListener initListener;
    private final PurchaseHandler purchaseHandler;

    PurchaseManager(C1Connector connector, BillingManager billingManager, PurchaseStorage storage,
                    InitInAppPurchasesListener initListener, PurchaseHandler purchaseHandler) {
        this.webService = connector.getWebService();
        this.billingManager = billingManager;
        this.storage = storage;
        this.initListener = initListener;
        this.purchaseHandler = purchaseHandler;
    }

    /** Assigns the stored user's unassigned purchases; a null list means billing is unavailable. */
    void processPurchases(List<Purchase> purchases) {
        // Only a null list is read as billing being unavailable, and only initListener hears of
        // it. An empty list carries on.
        if (purchases == null) {
            if (initListener != null) {
                initListener.onFailure(new Exception("Billing service unavailable: no purchases to process"));
            }
            return;
        }
        String userId = storage.getUserId();
        // Without a stored user, nothing is assigned and nothing is reported.
        if (!TextUtils.isEmpty(userId)) {
            // With a null callback, a success is only stored. A failure reaches the purchase
            // handler as ERROR_CODE_REGISTER_FAILED through StoringCallback.
            assignPurchases(userId, purchases, null);
        }
    }

    /** Assigns an acknowledged purchase to the stored user, if any, before reporting success. */
    void handleAcknowledgedPurchase(final Purchase purchase) {
        String userId = storage.getUserId();
        // Without a stored user, success is reported at once and the backend is never called.
        if (TextUtils.isEmpty(userId)) {
            notifySuccess(purchase);
            return;
        }
        // Success is reported only after the backend accepts. Trace of a failure: StoringCallback
        // passes it to this callback, which calls notifyFailure with no callback, so the handler
        // gets ERROR_CODE_REGISTER_FAILED.
        assignPurchases(userId, Collections.singletonList(purchase),
                new WebServiceCallback<C1ConnectorAssignPurchasesResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorAssignPurchasesResponse result) {
                        notifySuccess(purchase);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        notifyFailure(null, PurchaseController.ERROR_CODE_REGISTER_FAILED, exception);
                    }

                    @Override
                    public void onCancel() {
                        // A cancel is turned into a failure, so the handler hears of it instead of
                        // it being dropped.
                        onFailure(new Exception("[handleAcknowledgedPurchase] assignment cancelled"));
                    }
                });
    }

    /** Sends the purchases that are not yet assigned to the user. */
    void assignPurchases(String userId, List<Purchase> purchases,
                         WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        // A null list fails with ERROR_CODE_BILLING_SERVICE_UNAVAILABLE, reported to the callback
        // if one is given, otherwise to the handler.
        if (purchases == null) {
            notifyFailure(callback, PurchaseController.ERROR_CODE_BILLING_SERVICE_UNAVAILABLE,
                    new Exception("[assignPurchases] billing service unavailable"));
            return;
        }
        // Purchases are keyed by token before storage picks the ones to send. If two purchases
        // share a token, the later one in the list wins.
        Map<String, Purchase> byToken = new HashMap<>();
        for (Purchase purchase : purchases) {
            byToken.put(purchase.getPurchaseToken(), purchase);
        }
        // The list that storage returns is sent as it is; an empty list still goes out as a
        // request with no purchases.
        sendAssignment(userId, storage.getUnassignedPurchases(byToken, userId), callback);
    }

    /** Assigns the active purchase of the product to the user and answers it as the backend holds it. */
    void assignPurchase(final String productId, CharSequence userId,
                        final WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        List<Purchase> active = billingManager.getActivePurchases();
        // A null active list counts as empty and ends in the "no active purchase" failure below.
        for (Purchase purchase : active == null ? Collections.<Purchase>emptyList() : active) {
            // Only the first active purchase whose sku equals the product id is sent; any later
            // matches are ignored.
            if (productId.equals(purchase.getSku())) {
                sendAssignment(userId.toString(), Collections.singletonList(purchase),
                        new WebServiceCallback<C1ConnectorAssignPurchasesResponse>() {
                            @Override
                            public void onSuccess(ApiResponseStatus status, C1ConnectorAssignPurchasesResponse result) {
                                // Exactly one purchase was sent, so the first entry of the answer
                                // is taken as its record.
                                callback.onSuccess(status, result.getPurchases().get(0));
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                callback.onFailure(exception);
                            }

                            @Override
                            public void onCancel() {
                                callback.onCancel();
                            }
                        });
                return;
            }
        }
        callback.onFailure(new Exception("[assignPurchase] no active purchase of: " + productId));
    }

    boolean registerPurchase(String userId, String userToken, String purchaseToken,
                             String productId, String orderId, String sku) {
        // With no callback, a success is only stored, and a failure goes to the handler as
        // ERROR_CODE_REGISTER_FAILED.
        return registerPurchaseWithCallback(userId, userToken, purchaseToken, productId, orderId, sku, null);
    }

    /**
     * @return false, sending nothing, when the purchase is already registered for the user
     */
    boolean registerPurchaseWithCallback(final String userId, String userToken, String purchaseToken,
                                         String productId, String orderId, String sku,
                                         final WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // Only the product id and the token make up the identity. The same pair sent again with
        // another order id or sku still counts as already registered.
        final PurchaseIdentity identity = new PurchaseIdentity(productId, purchaseToken);
        // The check is per user, so the same purchase is sent again for another user. Only stored
        // registrations are caught: a second call made before the first answer arrives is sent as
        // well. When false is returned, the callback is not called.
        if (storage.getRegisteredPurchases(userId).contains(identity)) {
            C1Logger.verbose("[registerPurchase] already registered: " + productId);
            return false;
        }
        webService.registerPurchase(userId, userToken, purchaseToken, productId, orderId, sku,
                new StoringCallback<C1ConnectorPurchaseResponse>(callback) {
                    @Override
                    void store() {
                        // The set is read when the answer arrives, not when the request was sent,
                        // and the whole set is saved back under REGISTERED_PURCHASES.
                        Set<PurchaseIdentity> registered = storage.getRegisteredPurchases(userId);
                        registered.add(identity);
                        storage.saveIdentities(PurchaseController.REGISTERED_PURCHASES, registered);
                    }
                });
        return true;
    }

    /** Sends the purchases and, once the backend accepts them, stores them as the user's. */
    private void sendAssignment(final String userId, final List<Purchase> purchases,
                                final WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        webService.assignPurchases(userId, purchases, new StoringCallback<C1ConnectorAssignPurchasesResponse>(callback) {
            @Override
            void store() {
                // Each sent purchase is stored as a PurchaseIdentity built from its sku and token,
                // added to the user's set and saved under ASSIGNED_PURCHASES.
                Set<PurchaseIdentity> assigned = storage.getAssignedPurchases(userId);
                for (Purchase purchase : purchases) {
                    assigned.add(new PurchaseIdentity(purchase));
                }
                storage.saveIdentities(PurchaseController.ASSIGNED_PURCHASES, assigned);
            }
        });
    }

    private void notifySuccess(Purchase purchase) {
        if (purchaseHandler != null) {
            purchaseHandler.onPurchaseSuccess(purchase);
        }
    }

    /** Failures go to the callback, or without one to the purchase handler with the code. */
    private void notifyFailure(WebServiceCallback<?> callback, int errorCode, Exception exception) {
        // A callback takes precedence over the handler, and the error code reaches only the
        // handler.
        if (callback != null) {
            callback.onFailure(exception);
        } else if (purchaseHandler != null) {
            purchaseHandler.onPurchaseFailure(errorCode, exception.getMessage());
        }
    }

    /**
     * Stores what the backend accepted before the caller's callback hears of it. Failures go to
     * the callback, or without one to the purchase handler as registration failures.
     */
    private abstract class StoringCallback<T> implements WebServiceCallback<T> {
        private final WebServiceCallback<T> callback;

        StoringCallback(WebServiceCallback<T> callback) {
            this.callback = callback;
        }

        abstract void store();

        @Override
        public void onSuccess(ApiResponseStatus status, T result) {
            // Storing happens first, so a caller that hears of success already sees storage
            // updated.
            store();
            if (callback != null) {
                callback.onSuccess(status, result);
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // Nothing is stored on failure. Without a callback, the handler receives the error as
            // ERROR_CODE_REGISTER_FAILED.
            notifyFailure(callback, PurchaseController.ERROR_CODE_REGISTER_FAILED, exception);
        }

        @Override
        public void onCancel() {
            // Without a callback, a cancel is dropped silently; unlike a failure, it never reaches
            // the handler.
            if (callback != null) {
                callback.onCancel();
            }
        }
    }
}
