/*
 * Robolectric tests of C1ConnectorInAppOfferProvider against an in-process ConnectorBackend that
 * offers monthly and yearly for store and app, with matching subscription products in
 * BillingClient. Each provider gets its own settings and C1Connector; refresh registers a
 * CallbackResult as listener, asks for a manual refresh and waits. The tests cover falling back to
 * cached offers on a refusal, single product refreshes, when the sync trigger refreshes by itself,
 * lookups, and how billing codes become errors.
 */
package com.prirovan.connector.sdk.model.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.prirovan.connector.backend.ConnectorBackend;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.CallbackResult;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.WebServiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C1ConnectorInAppOfferProviderTest {

    private ConnectorBackend backend;

    @Before
    public void setUp() throws IOException {
        BillingClient.resetStore();
        BillingClient.addProduct("monthly", BillingClient.SkuType.SUBS, "Monthly", "4.99");
        BillingClient.addProduct("yearly", BillingClient.SkuType.SUBS, "Yearly", "49.99");
        backend = ConnectorBackend.start("store", "app", "monthly", "yearly");
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void refreshesOffersAndFallsBackToTheCache() {
        // The backend has no offers for other-app and answers 404; no refresh has succeeded yet in
        // this test, so the 404 reaches the listener as an error.
        CallbackResult<C1ConnectorRefreshedInAppOffers> noCache = refresh(provider("other-app", C1ConnectorProductSyncTrigger.MANUAL));
        assertEquals(404, ((WebServiceException) noCache.error).getCode());

        C1ConnectorInAppOfferProvider provider = provider("app", C1ConnectorProductSyncTrigger.MANUAL);
        // A successful refresh is not from the cache and, being the first, reports the offers as
        // changed.
        C1ConnectorRefreshedInAppOffers first = refresh(provider).value;
        assertFalse(first.isFromCache());
        assertTrue(first.getResponse().isInAppOffersDidChange());
        assertEquals(List.of("monthly", "yearly"), ids(first));
        // Each offer is paired with the store product of the same SKU.
        assertEquals("monthly", first.getResponse().getOffers().get(0).getStoreProduct().getSku());
        // A second refresh with the same offers reports no change.
        assertFalse(refresh(provider).value.getResponse().isInAppOffersDidChange());

        // The refused request for other-app is now answered from the offers cached by the refresh
        // for app, in the same order, so the cache is not kept per provider.
        C1ConnectorRefreshedInAppOffers cached = refresh(provider("other-app", C1ConnectorProductSyncTrigger.MANUAL)).value;
        assertTrue(cached.isFromCache());
        assertEquals(List.of("monthly", "yearly"), ids(cached));
        assertEquals("yearly", cached.getResponse().getOffers().get(1).getStoreProduct().getSku());
    }

    @Test
    public void refreshesOneStoreProduct() {
        C1ConnectorInAppOfferProvider provider = provider("app", C1ConnectorProductSyncTrigger.MANUAL);
        CallbackResult<C1ConnectorRefreshStoreProductResponse> known = new CallbackResult<>();
        provider.refreshStoreProduct("monthly", known);
        // A known SKU comes back, and the provider keeps it for getStoreProduct.
        assertEquals("monthly", known.await().value.getProduct().getSku());
        assertEquals("monthly", provider.getStoreProduct("monthly").getSku());

        CallbackResult<C1ConnectorRefreshStoreProductResponse> unknown = new CallbackResult<>();
        provider.refreshStoreProduct("weekly", unknown);
        // An unknown SKU is not an error: the response simply has a null product.
        assertNull(unknown.await().error);
        assertNull(unknown.value.getProduct());
    }

    @Test
    public void listenerRefreshesAtOnceOnlyWithTheStartTrigger() {
        CallbackResult<C1ConnectorRefreshedInAppOffers> started = new CallbackResult<>();
        // With START, setting the listener starts a refresh at once, which reports START as its
        // trigger and makes one request.
        provider("app", C1ConnectorProductSyncTrigger.START).setOnRefreshInAppOffersListener(started);
        assertEquals(C1ConnectorProductSyncTrigger.START, started.await().value.getTrigger());
        assertEquals(1, backend.requestCount());

        C1ConnectorInAppOfferProvider manual = provider("app", C1ConnectorProductSyncTrigger.MANUAL);
        // With MANUAL, setting the listener sends nothing; only the explicit refresh raises the
        // count from 1 to 2.
        manual.setOnRefreshInAppOffersListener(new CallbackResult<>());
        refresh(manual);
        assertEquals(2, backend.requestCount());
    }

    @Test
    public void looksUpOffersAfterARefresh() {
        C1ConnectorInAppOfferProvider provider = provider("app", C1ConnectorProductSyncTrigger.MANUAL);
        refresh(provider);
        assertEquals("yearly", provider.getInAppOffer("yearly").getIdentifier());
        assertEquals("yearly", provider.getStoreProduct("yearly").getSku());
        // Ids the refresh did not bring give null rather than throwing.
        assertNull(provider.getInAppOffer("weekly"));
        assertNull(provider.getStoreProduct("weekly"));
        assertTrue(provider.toString().contains("offers=[") && provider.toString().contains("settings="));
    }

    @Test
    public void mapsBillingErrorCodes() {
        CallbackResult<Object> disconnected = new CallbackResult<>();
        // No await: the error is read at once, so notifyBillingError must call onFailure before
        // returning; SERVICE_DISCONNECTED becomes 503 and DEVELOPER_ERROR 400.
        C1ConnectorInAppOfferProvider.notifyBillingError(disconnected, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        assertEquals(503, ((WebServiceException) disconnected.error).getCode());
        CallbackResult<Object> developerError = new CallbackResult<>();
        C1ConnectorInAppOfferProvider.notifyBillingError(developerError, BillingClient.BillingResponseCode.DEVELOPER_ERROR);
        assertEquals(400, ((WebServiceException) developerError.error).getCode());
        CallbackResult<Object> other = new CallbackResult<>();
        C1ConnectorInAppOfferProvider.notifyBillingError(other, BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
        // Other codes give a plain Exception, not a WebServiceException, so there is no status
        // code to read.
        assertEquals(Exception.class, other.error.getClass());
    }

    private C1ConnectorInAppOfferProvider provider(String appId, C1ConnectorProductSyncTrigger trigger) {
        // A fresh C1Connector per provider; only its web service is passed on, with the same
        // settings.
        C1ConnectorSettings settings = new C1ConnectorSettings(backend.baseUrl(), "store", appId, trigger);
        return new C1ConnectorInAppOfferProvider(RuntimeEnvironment.getApplication(),
                new C1Connector(settings).getWebService(), settings);
    }

    private static CallbackResult<C1ConnectorRefreshedInAppOffers> refresh(C1ConnectorInAppOfferProvider provider) {
        CallbackResult<C1ConnectorRefreshedInAppOffers> result = new CallbackResult<>();
        // The listener is set before the refresh so it receives that refresh's outcome.
        provider.setOnRefreshInAppOffersListener(result);
        provider.refreshInAppOffers(C1ConnectorProductSyncTrigger.MANUAL);
        return result.await();
    }

    private static List<String> ids(C1ConnectorRefreshedInAppOffers refreshed) {
        List<String> ids = new ArrayList<>();
        for (C1ConnectorInAppOffer offer : refreshed.getResponse().getOffers()) {
            ids.add(offer.getIdentifier());
        }
        return ids;
    }
}
