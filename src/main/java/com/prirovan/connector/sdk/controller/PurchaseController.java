package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseItem;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Enable the connector to process purchases.
 */
public class PurchaseController {

    public static final String TAG = "PurchaseController";

    @Deprecated
    public static final int DEFAULT_PURCHASE_REQUEST_CODE = 1001;

    public static final String PURCHASE_PREFERENCES = "com.prirovan.connector.sdk.purchases";
    public static final String REGISTERED_PURCHASES = "registered_purchases";
    public static final String ASSIGNED_PURCHASES = "assigned_purchases";
    public static final String PURCHASE_ASSIGNMENT_USER_ID = "purchase_user_id";
    public static final String PURCHASE_REGISTRATION_TRACKING_ID = "purchase_tracking_id";

    @Deprecated
    public static final int ERROR_CODE_PARSE_PURCHASE = 2;

    /**
     * The connector could not register the purchase with the server.
     */
    public static final int ERROR_CODE_REGISTER_FAILED = 3;

    /**
     * The billing service is not available.
     */
    public static final int ERROR_CODE_BILLING_SERVICE_UNAVAILABLE = 4;

    /**
     * The connector failed to complete the purchase for the user.
     */
    public static final int ERROR_CODE_PURCHASE_FAILED = 5;

    /**
     * Reported when acknowledging fails, including when billing is not ready at that moment.
     */
    public static final int ERROR_CODE_ACKNOWLEDGE_FAILED = 40;

    private PurchaseStorage storage;
    private PurchaseManager purchaseManager;
    private BillingManager billingManager;
    private PurchaseHandler purchaseHandler;

    private boolean wasPaused;
    private boolean purchaseStarted;

    /** Create the controller. init() will need to be called as a final step. */
    public PurchaseController(C1Connector connector, Context context,
                              InitInAppPurchasesListener initInAppPurchasesListener,
                              PurchaseHandler purchaseHandler) {
        this.purchaseHandler = purchaseHandler;
        this.storage = new PurchaseStorage(context);
        // billingListener is a field initializer, so it already holds its value when the
        // constructor body runs, even though it is declared further down.
        this.billingManager = new BillingManager(context, storage, initInAppPurchasesListener,
                billingListener);
        // Built after billingManager because it takes it as a dependency.
        this.purchaseManager = new PurchaseManager(connector, billingManager, storage,
                initInAppPurchasesListener, purchaseHandler);
    }

    /**
     * Register an individual purchase to a user account.
     * @param purchase representing the subscription
     * @param userId of the user the purchase is assigned to
     * @param successCallback callback invoked on server success
     */
    public void assignPurchaseToUser(final String purchase, final CharSequence userId,
                                     WebServiceCallback<C1ConnectorPurchaseResponse>
                                             successCallback) {
        purchaseManager.assignPurchase(purchase, userId, successCallback);
    }

    @Deprecated
    public void assignPurchasesToUser(final String userId) {
        assignPurchasesToUser(userId, null);
    }

    /** Forget the user the purchases were assigned to. */
    public void clearUser() {
        storage.clearUser();
    }

    /** Connect to the in-app purchase service. */
    public void init() {
        // Connection is asynchronous. Once setup succeeds, billingListener.onConnected runs
        // initPurchases.
        billingManager.connect();
    }

    /** Check the status of any purchases and make them available for registration. */
    public void initPurchases() {
        // Null when billing is not ready; that null is passed on to processPurchases unchanged.
        List<Purchase> purchases = billingManager.getActivePurchases();
        purchaseManager.processPurchases(purchases);
    }

    /**
     * Make a purchase for any account. If an error occurs, the connector will notify the
     * {@link PurchaseHandler}.
     * @param productId for the purchase
     * @param developerPayload optional additional information to send back with
     *                         the purchase identity data
     */
    public void makePurchase(Activity activity, String productId, String developerPayload) {
        billingManager.launchPurchase(activity, productId, developerPayload);
        // Set even when launchPurchase reports the service unavailable. The next onResume then
        // skips its refresh, because the purchase result arrives through onPurchasesUpdated
        // instead.
        purchaseStarted = true;
    }

    /** Must be called from the {@link Activity#onDestroy()} overriding method. */
    public void onDestroy() {
        billingManager.disconnect();
    }

    /** Must be called from the {@link Activity#onPause()} overriding method. */
    public void onPause() {
        wasPaused = true;
    }

    /** Must be called from the {@link Activity#onResume()} overriding method. */
    public void onResume() {
        // If the Activity was paused and no purchase flow was started, refresh the purchases
        // while the billing client is ready
        if (wasPaused && !purchaseStarted) {
            if (billingManager.isBillingReady()) {
                initPurchases();
            }
        }
        // Cleared on every resume, so only the resume right after makePurchase skips the refresh.
        this.purchaseStarted = false;
    }

    /**
     * Check details of any subscriptions available to the user. These can be used to generate
     * a UI for selecting a product to purchase.
     * @param subscriptions to query
     */
    public void queryAvailableSubscriptions(List<String> subscriptions,
                                            WebServiceCallback<List<SkuDetails>> listener) {
        billingManager.querySkuDetails(subscriptions, listener);
    }

    /**
     * Check the purchased subscriptions.
     * @return map of product IDs and their purchase data/signature
     */
    @Deprecated
    public Map<String, PurchasedItem> queryPurchasedItems() {
        return billingManager.getPurchasedItems();
    }

    /**
     * Null, not an empty list, when billing is not ready.
     */
    public List<Purchase> querySubscriptions() {
        return billingManager.getActivePurchases();
    }

    public boolean registerPurchase(final String userId, final String userToken,
                                    final String purchaseToken,
                                    final String productId, final String orderId,
                                    WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // Same as the sku overload, with sku passed as null.
        return purchaseManager.registerPurchaseWithCallback(userId, userToken, purchaseToken, productId, orderId, null, callback);
    }

    /**
     * Assign multiple purchases to a user.
     * @param userId which the purchases should be registered to
     * @param callback invoked with results when the server responds
     */
    public void assignPurchasesToUser(final String userId,
                                      WebServiceCallback<C1ConnectorAssignPurchasesResponse>
                                              callback) {
        // The active purchases are read at call time and are null if billing is not ready.
        purchaseManager.assignPurchases(userId, billingManager.getActivePurchases(), callback);
    }

    /**
     * @deprecated Does not return results to the caller.
     */
    @Deprecated
    public List<PurchaseItem> queryAvailablePurchaseItems(ArrayList<String> purchaseIds) {
        // Always returns null.
        return null;
    }

    @Deprecated
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; purchase results no longer arrive through activity results.
        return false;
    }

    public boolean registerPurchase(final String userId, final String userToken,
                                    final String purchaseToken,
                                    final String productId, final String orderId, final String sku) {
        return purchaseManager.registerPurchase(userId, userToken, purchaseToken, productId, orderId, sku);
    }

    public boolean registerPurchase(final String userId, final String userToken,
                                    final String purchaseToken,
                                    final String productId, final String orderId, final String sku,
                                    WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        return purchaseManager.registerPurchaseWithCallback(userId, userToken, purchaseToken, productId, orderId, sku, callback);
    }

    @Deprecated
    public int getPurchaseRequestCode() {
        // Always -1; the request code is no longer used.
        return -1;
    }

    @Deprecated
    public void setPurchaseRequestCode(int requestCode) { }

    /**
     * {@link BillingManager.PurchaseEventListener} is used to notify the PurchaseController of important
     * events. Account-independent purchases are handled here, whereas PurchaseManager handles the
     * process of registering purchases with the server.
     */
    private BillingManager.PurchaseEventListener billingListener = new BillingManager.PurchaseEventListener() {
        @Override
        public void onConnected() {
            // Loads existing purchases as soon as each successful billing setup completes.
            initPurchases();
        }

        @Override
        public void onPurchaseUpdated(Purchase purchase) {
            handleRecentPurchase(purchase);
        }

        @Override
        public void onPurchaseFailure(int errorCode, String message) {
            if (purchaseHandler != null) {
                purchaseHandler.onPurchaseFailure(errorCode, message);
            }
        }
    };

    /**
     * Acknowledges the purchase if needed before passing it on for registration.
     */
    private void handleRecentPurchase(Purchase purchase) {
        // Only acknowledged purchases reach purchaseManager. Unacknowledged ones are acknowledged
        // first, with the payload stored by launchPurchase under the same product id.
        C1Logger.verbose("[handleRecentPurchase] You have bought the product: " + purchase.getSku());
        final String identifier = purchase.getSku();
        if (!purchase.isAcknowledged()) {
            billingManager.acknowledgePurchase(purchase, storage.getDeveloperPayload(identifier),
                    new BillingManager.AcknowledgeCallback() {
                        @Override
                        public void onAcknowledged(@NonNull BillingResult result, Purchase purchase) {
                            // purchase is null when billing was not ready or the acknowledge call
                            // failed. On success the callback gets the re-queried purchase, not
                            // the original one.
                            if (purchase == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                if (PurchaseController.this.purchaseHandler != null) {
                                    PurchaseController.this.purchaseHandler
                                            .onPurchaseFailure(ERROR_CODE_ACKNOWLEDGE_FAILED,
                                                    "[acknowledgePurchase] failed with BillingResponseCode: ("
                                                            + result.getResponseCode() + ") and message: "
                                                            + result.getDebugMessage());
                                }
                            } else {
                                purchaseManager.handleAcknowledgedPurchase(purchase);
                            }
                        }
                    });
        } else {
            C1Logger.verbose("[handleRecentPurchase] purchase: " + identifier + " is already acknowledged");
            // Purchases acknowledged earlier skip the billing call and go straight to
            // registration.
            purchaseManager.handleAcknowledgedPurchase(purchase);
        }
    }
}
