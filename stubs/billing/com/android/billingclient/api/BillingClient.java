// Stand-in for the store's billing library, which no registry here serves: a plain store in
// memory, one per process, with only the members that the SDK, the example and the tests call.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Connects at once and answers from its catalogue and owned purchases. It never takes payment:
 * a purchase flow is cancelled unless a test armed a purchase for that product.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Set<String> armed = new HashSet<>();
    private static final List<BillingClient> connected = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Calls the setup callback at once on the caller's thread, where the library calls back later,
     * once its service binds.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        synchronized (BillingClient.class) {
            connected.add(this);
        }
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
        synchronized (BillingClient.class) {
            connected.remove(this);
        }
    }

    /**
     * Ignores skuType and returns every owned purchase, where the library returns only purchases
     * of the asked type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(owned));
        }
    }

    /**
     * Answers synchronously on the calling thread, unlike the library, which calls back later.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = catalogue.get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /** Reports the flow's outcome to the client's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Does not check isReady, which in the library gives SERVICE_DISCONNECTED, and calls the
        // listener before it returns instead of after the purchase screen closes.
        String sku = params.getSkuDetails().getSku();
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (armed.remove(sku)) {
                purchase = purchase("GPA." + UUID.randomUUID(), sku, UUID.randomUUID().toString(), false, null);
                owned.add(purchase);
            }
        }
        if (purchase == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        int code = ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (BillingClient.class) {
            for (int i = 0; ready && i < owned.size(); i++) {
                Purchase p = owned.get(i);
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned.set(i, purchase(p.getOrderId(), p.getSku(), p.getPurchaseToken(), true,
                            params.getDeveloperPayload()));
                    code = BillingResponseCode.OK;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(code));
    }

    /** Adds a product to the catalogue that every client answers from. */
    public static synchronized void addProduct(String productId, String type, String title, String price) {
        Map<String, Object> json = new HashMap<>();
        json.put("productId", productId);
        json.put("type", type);
        json.put("title", title);
        json.put("price", price);
        try {
            catalogue.put(productId, new SkuDetails(new JSONObject(json).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: the next purchase flow for this product buys it. */
    public static synchronized void armPurchase(String productId) {
        armed.add(productId);
    }

    /** Drops the service connection of every connected client. */
    public static void dropServiceConnection() {
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            clients = new ArrayList<>(connected);
        }
        for (BillingClient client : clients) {
            client.endConnection();
            client.stateListener.onBillingServiceDisconnected();
        }
    }

    /** Empties the catalogue and the owned and armed purchases, and forgets the clients. */
    public static synchronized void resetStore() {
        catalogue.clear();
        owned.clear();
        armed.clear();
        connected.clear();
    }

    private static Purchase purchase(String orderId, String sku, String token, boolean acknowledged,
                                     String developerPayload) {
        Map<String, Object> json = new HashMap<>();
        json.put("orderId", orderId);
        json.put("productId", sku);
        json.put("purchaseToken", token);
        json.put("acknowledged", acknowledged);
        json.put("developerPayload", developerPayload);
        try {
            return new Purchase(new JSONObject(json).toString(), "");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener and pending purchases never enabled; the library's build throws
         * IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
