/*
 * Keeps the app's in-app offer list. It fetches offers from the backend through the web service,
 * then asks the billing client for subscription SKU details for those ids, and rebuilds the list
 * from what the store returns and persists it in shared preferences. The offer list is shared
 * state guarded by offersLock, while the billing client and its queue of waiting setup listeners
 * are guarded by billingClientLock. runWhenBillingReady connects the client on demand and hands
 * control to a setup listener, which issues the SKU query whose response listener merges details
 * back through mergeSkuDetails. When the backend call fails, the cached list is served instead.
 */
package com.prirovan.connector.sdk.model.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.controller.BillingClientFactory;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The offer provider retrieves In App Offers from the backend and fetches the corresponding
 * data from the app store. The result of successful retrievals will be persisted to {@link SharedPreferences}
 * to serve from local cache when a later retrieval from the backend fails.
 *
 * Apps may observe changes in the available In App Offers by setting an Observer with {@link #setOnRefreshInAppOffersListener(WebServiceCallback)} to the provider.
 *
 */
public class C1ConnectorInAppOfferProvider implements PurchasesUpdatedListener {

    /**
     * Preference key under which mergeSkuDetails persists the merged offer list as JSON;
     * loadCachedOffers reads it back.
     */
    private static final String OFFERS_PREFS_KEY_OFFERS = "c1_connector_in_app_offers";
    /**
     * Preference key holding the last offers JSON seen from the backend, which updateOffersHash
     * compares against to detect changes.
     */
    private static final String OFFERS_PREFS_KEY_HASH = "c1_connector_in_app_offers_md5_hash";

    /**
     * Current offers; null until a backend success, a cache load or a merge fills it, and read or
     * written only under offersLock.
     */
    private List<C1ConnectorInAppOffer> offers;
    private C1ConnectorSettings settings;
    /**
     * Package-visible so the setup listeners can query it; null while no connection exists, set by
     * runWhenBillingReady and cleared on disconnect, always under billingClientLock.
     */
    BillingClient billingClient;
    private Context context;
    private SharedPreferences preferences;
    private WebService webService;

    /**
     * Requests waiting for a connection; each setup outcome notifies every queued listener once
     * and then replaces the list with an empty one.
     */
    private List<BillingSetupListener> pendingSetupListeners = new ArrayList<>();
    private final Object billingClientLock = new Object();
    private final Object offersLock = new Object();

    /**
     * Reacts to connection events of the billing client and drains the pending queue under
     * billingClientLock.
     */
    private BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            C1Logger.info("In app billing service disconnected");
            // Ending and dropping the client makes the next runWhenBillingReady create and connect
            // a new one instead of queuing on the disconnected client.
            synchronized (billingClientLock) {
                if (billingClient != null) {
                    billingClient.endConnection();
                    billingClient = null;
                }
                // Every queued request fails with SERVICE_DISCONNECTED, which notifyBillingError
                // turns into a 503 exception.
                for (BillingSetupListener listener : pendingSetupListeners) {
                    listener.onSetupFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                }
                pendingSetupListeners = new ArrayList<>();
            }
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            synchronized (billingClientLock) {
                int responseCode = billingResult.getResponseCode();
                C1Logger.info("Billing setup finished (Response Code " + responseCode + ")");

                // On OK each pending listener starts its SKU query right away; on any other code
                // each receives that code, and all of them run while billingClientLock is held.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (BillingSetupListener listener : pendingSetupListeners) {
                        listener.onSetupFinished();
                    }
                } else {
                    for (BillingSetupListener listener : pendingSetupListeners) {
                        listener.onSetupFailed(responseCode);
                    }
                }
                pendingSetupListeners = new ArrayList<>();
            }
        }
    };

    /**
     * Package-visible so the SKU listeners can report to it; when null, refresh outcomes are not
     * delivered but the offer list is still updated.
     */
    WebServiceCallback<C1ConnectorRefreshedInAppOffers> refreshListener;

    public C1ConnectorInAppOfferProvider(Context context, WebService webService, C1ConnectorSettings settings) {
        this.context = context;
        this.webService = webService;
        this.settings = settings;
        // Offers and their change marker live in a private preferences file of their own.
        this.preferences = context.getSharedPreferences("com.prirovan.connector.sdk.inAppOffers", Context.MODE_PRIVATE);
    }

    /**
     * @return the {@link C1ConnectorInAppOffer} by the given offer id or null if this product was not offered from the backend in the last call for refresh.
     */
    @Nullable
    public C1ConnectorInAppOffer getInAppOffer(@NonNull String productId) {
        // The whole search runs under offersLock so a concurrent refresh cannot swap the list
        // mid-iteration; the first offer whose identifier equals productId is returned.
        synchronized (offersLock) {
            if (offers == null) {
                return null;
            }
            for (C1ConnectorInAppOffer offer : offers) {
                if (offer.getIdentifier().equals(productId)) {
                    return offer;
                }
            }
        }
        return null;
    }

    /**
     * Looks for a {@link C1ConnectorInAppOffer} in currently stored product information, returns
     * {@code null} or if the offer does not contain valid product details.
     * @param productId the product identifier to search for in current offers
     * @return the {@link SkuDetails} for the given productId or {@code null} if not found
     */
    @Nullable
    public SkuDetails getStoreProduct(String productId) {
        // getInAppOffer takes offersLock again, which works because Java monitors are reentrant,
        // and holding it here keeps the lookup and the store product read on the same list.
        synchronized (offersLock) {
            C1ConnectorInAppOffer offer = getInAppOffer(productId);
            return (offer == null || offer.getStoreProduct() == null) ? null : offer.getStoreProduct();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // A null purchase list is logged as zero purchases; purchase updates are only logged here.
        int purchasesSize = purchases == null ? 0 : purchases.size();
        C1Logger.error("received onPurchasesUpdated() with code: " + billingResult.getResponseCode() + " #purchases: " + purchasesSize);
    }

    public void refreshInAppOffers(final C1ConnectorProductSyncTrigger trigger) {
        // First step of a refresh; a success continues asynchronously into the billing query, so
        // refreshListener hears about it from the SKU listeners rather than from here.
        webService.getAvailableInAppOffers(settings.getStoreId(), settings.getAppId(), new WebServiceCallback<C1ConnectorGetInAppOffersResponse>(){

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorGetInAppOffersResponse result) {
                C1Logger.info("refreshInAppOffers(): retrieved product list");
                // The change flag is computed against the previously stored JSON before the
                // in-memory list is replaced.
                boolean offersChanged = updateOffersHash(result.getOffers());
                result.setInAppOffersDidChange(offersChanged);

                synchronized (offersLock) {
                    // The backend list becomes current at once so getInAppOffer works while the
                    // store query is pending; the SKU response later rebuilds it.
                    offers = result.getOffers();
                }
                queryOfferSkuDetails(result, trigger);
            }

            @Override
            public void onCancel() {
                if (refreshListener != null) {
                    refreshListener.onCancel();
                }
            }

            @Override
            public void onFailure(Exception ex) {
                synchronized (offersLock) {
                    // loadCachedOffers fills the list only if nothing is in memory, so a list from
                    // an earlier success in this process is preferred over the persisted one.
                    loadCachedOffers();

                    if (refreshListener != null) {
                        // With any list available the failure is reported as success, marked
                        // unchanged and built with true as the third argument, while the live path
                        // passes false; only when neither memory nor cache has offers does the
                        // original exception reach the listener.
                        if (offers != null) {
                            C1ConnectorGetInAppOffersResponse cachedOffers = new C1ConnectorGetInAppOffersResponse();
                            cachedOffers.setOffers(offers);
                            cachedOffers.setInAppOffersDidChange(false);
                            refreshListener.onSuccess(
                                    ApiResponseStatus.OK,
                                    new C1ConnectorRefreshedInAppOffers(cachedOffers, trigger, true));
                        } else {
                            refreshListener.onFailure(ex);
                        }
                    }
                }
            }
        });
    }

    public void refreshStoreProduct(String productId, WebServiceCallback<C1ConnectorRefreshStoreProductResponse> listener) {
        // Queries the store for one subscription product once billing is ready; the result goes to
        // listener and, when found, is merged into the offers.
        runWhenBillingReady(new StoreProductBillingSetupListener(this, productId, listener));
    }

    /**
     * Sets a refresh listener callback.
     *
     * Additionally automatically triggers a product refresh in case the in-app offer sync trigger of the
     * {@link C1ConnectorSettings} is set to {@link C1ConnectorProductSyncTrigger#START}.
     *
     * @param listener the callback to be notified about refreshed offers
     */
    public void setOnRefreshInAppOffersListener(WebServiceCallback<C1ConnectorRefreshedInAppOffers> listener) {
        // The listener is stored before the automatic refresh so that refresh's outcome reaches
        // it; any other trigger value leaves refreshing to the caller.
        this.refreshListener = listener;

        C1ConnectorProductSyncTrigger trigger = settings.getInAppOfferSyncTrigger();
        if (trigger == C1ConnectorProductSyncTrigger.START) {
            refreshInAppOffers(trigger);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Serialises the given list and stores it under the offers key; mergeSkuDetails calls it with
     * the current list.
     */
    private void persistOffers(@NonNull List<C1ConnectorInAppOffer> offers) {
        synchronized (offersLock) {
            JsonAdapter<List<C1ConnectorInAppOffer>> adapter = createOffersAdapter();
            String offersJson = adapter.toJson(offers);

            C1Logger.info("persist InAppOffers JSON: " + offersJson);
            putPreference(OFFERS_PREFS_KEY_OFFERS, offersJson);
        }
    }

    /**
     * Returns true when the offers JSON differs from the value stored under the hash key, and then
     * stores it. Example: the first run reads the default empty string, so any list counts as
     * changed; an identical second response returns false and writes nothing.
     */
    private boolean updateOffersHash(List<C1ConnectorInAppOffer> offers) {
        String previous = preferences.getString(OFFERS_PREFS_KEY_HASH, "");
        String offersJson = createOffersAdapter().toJson(offers);
        // the digest is computed but the plain JSON is what gets compared and stored
        NetworkSecurity.generateMD5(offersJson);
        if (previous.equals(offersJson)) {
            return false;
        }

        putPreference(OFFERS_PREFS_KEY_HASH, offersJson);
        return true;
    }

    private void loadCachedOffers() {
        synchronized (offersLock) {
            // A list already in memory is kept; a missing or empty stored value leaves offers
            // null, and unreadable JSON also ends in null so the caller reports the failure.
            if (offers != null) return;

            JsonAdapter<List<C1ConnectorInAppOffer>> adapter = createOffersAdapter();
            String json = preferences.getString(OFFERS_PREFS_KEY_OFFERS, null);
            C1Logger.info("retrieve InAppOffers JSON: " + json);
            if (!TextUtils.isEmpty(json)) {
                try {
                    offers = adapter.fromJson(json);
                } catch (IOException e) {
                    e.printStackTrace();
                    offers = null;
                }
            }
        }
    }

    private void queryOfferSkuDetails(final C1ConnectorGetInAppOffersResponse response, final C1ConnectorProductSyncTrigger trigger) {
        runWhenBillingReady(new OffersBillingSetupListener(this, response, trigger));
    }

    /**
     * Collects the identifiers of the response's offers in order, duplicates kept, as the SKU list
     * for the store query.
     */
    List<String> extractOfferIds(C1ConnectorGetInAppOffersResponse response) {
        List<String> productIds = new ArrayList<>();

        for (C1ConnectorInAppOffer offer : response.getOffers()) {
            productIds.add(offer.getIdentifier());
        }

        return productIds;
    }

    /**
     * Rebuilds or updates the offer list from store SKU details and persists the result. With
     * replaceAll, or with no list yet, the list becomes one offer per detail, so offers the store
     * did not return are dropped; otherwise each detail updates the stored offer equal to a
     * temporary offer built from it, or is appended. Example: with [a, b] stored, details for b
     * and c, no replaceAll, and offers built from the same SKU comparing equal, the result is [a,
     * b updated, c].
     */
    void mergeSkuDetails(@NonNull List<SkuDetails> details, boolean replaceAll) {
        synchronized (offersLock) {
            if (offers == null || replaceAll) {
                offers = new ArrayList<>();
                for (SkuDetails skuDetails : details) {
                    addSkuDetails(skuDetails);
                }
            } else {
                // update offers already known, append the others
                for (SkuDetails skuDetails : details) {

                    C1ConnectorInAppOffer tempOffer = new C1ConnectorInAppOffer();
                    tempOffer.setSkuDetailsInformation(skuDetails);

                    if (offers.contains(tempOffer)) {
                        int index = offers.indexOf(tempOffer);
                        offers.get(index).setSkuDetailsInformation(skuDetails);
                    } else {
                        addSkuDetails(skuDetails);
                    }
                }
            }

            // Persisting runs after either branch, so the stored cache follows the merged list.
            persistOffers(offers);
        }
    }

    /**
     * Requires offers to be non-null; mergeSkuDetails creates or checks the list before calling.
     */
    private void addSkuDetails(SkuDetails skuDetails) {
        synchronized (offersLock) {
            C1ConnectorInAppOffer inAppOffer = new C1ConnectorInAppOffer();
            inAppOffer.setSkuDetailsInformation(skuDetails);
            offers.add(inAppOffer);
        }
    }

    private void putPreference(String key, String value) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(key, value);
        // apply writes to disk asynchronously, so the call returns before the value is on disk
        // while reads in this process see it at once.
        ed.apply();
    }

    /**
     * Builds a Moshi adapter for a list of offers, with a new Moshi instance on each call.
     */
    private JsonAdapter<List<C1ConnectorInAppOffer>> createOffersAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        return moshi.adapter(Types.newParameterizedType(List.class, C1ConnectorInAppOffer.class));
    }

    /**
     * Runs listener once billing is usable. Example: with no client, the listener is queued, a
     * client is created with this provider as purchase listener and connecting starts; while
     * connecting, later calls queue behind it; on a ready client onSetupFinished runs at once on
     * the caller's thread.
     */
    private void runWhenBillingReady(BillingSetupListener listener) {
        synchronized (billingClientLock) {
            if (billingClient == null) {
                pendingSetupListeners.add(listener);
                billingClient = BillingClientFactory.createBillingClient(context, this);
                billingClient.startConnection(billingStateListener);
            } else if (billingClient.isReady()) {
                listener.onSetupFinished();
            } else {
                pendingSetupListeners.add(listener);
            }
        }
    }

    /**
     * Maps a billing response code to a failure for the given callback: SERVICE_DISCONNECTED
     * becomes a WebServiceException with 503, DEVELOPER_ERROR one with 400, and any other code a
     * plain Exception whose message carries the code.
     */
    static <T> void notifyBillingError(WebServiceCallback<T> listener, int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                listener.onFailure(new WebServiceException(503, "Service unavailable! Response failed with BillingResponse code: " + responseCode));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                listener.onFailure(new WebServiceException(400, "Wrong parameters! Response failed with BillingResponse code: " + responseCode));
                break;
            default:
                listener.onFailure(new Exception("Response failed with BillingResponse code: " + responseCode));
                break;
        }
    }

    /**
     * Contract for runWhenBillingReady: a queued request gets one of these calls when the
     * connection attempt finishes or the service disconnects.
     */
    interface BillingSetupListener {
        void onSetupFailed(int code);
        void onSetupFinished();
    }
}
