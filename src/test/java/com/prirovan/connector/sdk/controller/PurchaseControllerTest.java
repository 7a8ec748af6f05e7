/*
 * Robolectric tests of PurchaseController against BillingClient and an in-process
 * ConnectorBackend: each test starts from a reset store with two subscription products, a fresh
 * backend and a controller that init has already connected. App records what the controller
 * reports, and buy runs a purchase until its success is reported, so later steps can inspect
 * backend state. The backend's request count and token holders show what the controller sent.
 */
package com.prirovan.connector.sdk.controller;

import static com.prirovan.connector.sdk.CallbackResult.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.backend.ConnectorBackend;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.CallbackResult;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.remoting.WebServiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

    /**
     * Passed to the controller once for each interface it implements, so one object records
     * connection events and purchase outcomes.
     */
    private final App app = new App();
    private ConnectorBackend backend;
    private PurchaseController controller;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // Reset first so products and purchases from an earlier test are gone.
        BillingClient.resetStore();
        BillingClient.addProduct("monthly", BillingClient.SkuType.SUBS, "Monthly", "4.99");
        BillingClient.addProduct("yearly", BillingClient.SkuType.SUBS, "Yearly", "49.99");
        // No offer ids: these tests exercise only the purchase endpoints.
        backend = ConnectorBackend.start("store", "app");
        C1Connector connector = new C1Connector(new C1ConnectorSettings(backend.baseUrl(), "store", "app",
                C1ConnectorProductSyncTrigger.MANUAL));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new PurchaseController(connector, RuntimeEnvironment.getApplication(), app, app);
        // init runs before every test, which is why the first test already sees connected.
        controller.init();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void initConnectsAndReportsADisconnect() {
        assertEquals(List.of("connected"), app.events);
        // Dropping the connection reports disconnected, and querySubscriptions then returns null
        // rather than a list.
        BillingClient.dropServiceConnection();
        assertEquals(List.of("connected", "disconnected"), app.events);
        assertNull(controller.querySubscriptions());
    }

    @Test
    public void queriesAvailableSubscriptions() {
        CallbackResult<List<SkuDetails>> result = new CallbackResult<>();
        controller.queryAvailableSubscriptions(Arrays.asList("monthly", "yearly"), result);
        List<String> skus = new ArrayList<>();
        // The SKU details come back in the order the ids were requested.
        for (SkuDetails details : result.await().value) {
            skus.add(details.getSku());
        }
        assertEquals(List.of("monthly", "yearly"), skus);
    }

    @Test
    public void queriesOwnedSubscriptions() {
        Purchase bought = buy("monthly", null);
        assertEquals(bought.getPurchaseToken(), controller.querySubscriptions().get(0).getPurchaseToken());
        // queryPurchasedItems is keyed by product id and keeps the purchase's original JSON.
        assertEquals(bought.getOriginalJson(), controller.queryPurchasedItems().get("monthly").getJson());
    }

    @Test
    public void unpaidPurchaseFailsAndArmedPurchaseIsAcknowledgedWithPayload() {
        // Without armPurchase the flow fails: the handler gets ERROR_CODE_PURCHASE_FAILED and no
        // success.
        controller.makePurchase(activity, "monthly", "payload-1");
        assertEquals(List.of(PurchaseController.ERROR_CODE_PURCHASE_FAILED), app.failureCodes);
        assertTrue(app.successes.isEmpty());

        // The armed purchase is acknowledged and its JSON carries the payload given to
        // makePurchase.
        Purchase bought = buy("monthly", "payload-1");
        assertTrue(bought.isAcknowledged());
        assertTrue(bought.getOriginalJson().contains("payload-1"));
    }

    @Test
    public void registersAPurchaseOnceAndReportsARefusal() {
        CallbackResult<C1ConnectorPurchaseResponse> first = new CallbackResult<>();
        // true means a request went out; the backend then records u1 as holder of token-1.
        assertTrue(controller.registerPurchase("u1", "secret", "token-1", "monthly", "order-1", "monthly", first));
        assertEquals("token-1", first.await().value.getPurchaseToken());
        assertEquals("u1", backend.holderOf("token-1"));

        int requests = backend.requestCount();
        // The same registration again returns false and sends nothing, as the unchanged request
        // count shows, so the repeat is caught in the controller.
        assertFalse(controller.registerPurchase("u1", "secret", "token-1", "monthly", "order-1", "monthly", first));
        assertEquals(requests, backend.requestCount());

        CallbackResult<C1ConnectorPurchaseResponse> refused = new CallbackResult<>();
        // This overload takes one argument fewer. With another user the request is sent, and the
        // backend refuses because u1 holds token-1; its 409 reaches the callback as a
        // WebServiceException.
        assertTrue(controller.registerPurchase("u2", "secret", "token-1", "monthly", "order-1", refused));
        assertEquals(409, ((WebServiceException) refused.await().error).getCode());
    }

    @Test
    public void assignsUnassignedPurchasesOnce() {
        Purchase bought = buy("monthly", null);
        CallbackResult<C1ConnectorAssignPurchasesResponse> first = new CallbackResult<>();
        controller.assignPurchasesToUser("u1", first);
        // The one owned purchase is assigned, and the backend names u1 as its holder.
        assertEquals(1, first.await().value.getPurchases().size());
        assertEquals("u1", backend.holderOf(bought.getPurchaseToken()));

        CallbackResult<C1ConnectorAssignPurchasesResponse> second = new CallbackResult<>();
        controller.assignPurchasesToUser("u1", second);
        // A second call for the same user assigns nothing more.
        assertTrue(second.await().value.getPurchases().isEmpty());

        CallbackResult<C1ConnectorPurchaseResponse> notOwned = new CallbackResult<>();
        // yearly was never bought here, so assigning it fails.
        controller.assignPurchaseToUser("yearly", "u1", notOwned);
        assertNotNull(notOwned.await().error);
    }

    @Test
    public void assignsNewPurchasesToTheStoredUserUntilCleared() {
        CallbackResult<C1ConnectorAssignPurchasesResponse> stored = new CallbackResult<>();
        // Assigning also stores u1 as the user for later purchases.
        controller.assignPurchasesToUser("u1", stored);
        stored.await();
        int requests = backend.requestCount();
        // A pause and resume cause one more backend request; awaitMain waits for it before the
        // next purchase.
        controller.onPause();
        controller.onResume();
        awaitMain(() -> backend.requestCount() == requests + 1);

        Purchase assigned = buy("monthly", null);
        // A purchase made while u1 is stored is already held by u1 when buy returns.
        assertEquals("u1", backend.holderOf(assigned.getPurchaseToken()));

        // After clearUser a new purchase is assigned to nobody.
        controller.clearUser();
        Purchase unassigned = buy("yearly", null);
        assertNull(backend.holderOf(unassigned.getPurchaseToken()));

        controller.onDestroy();
        // After onDestroy querySubscriptions returns null, as after a dropped connection.
        assertNull(controller.querySubscriptions());
    }

    /** Buys the product through a purchase flow that the test arms, and waits for its success. */
    private Purchase buy(String productId, String payload) {
        // The new purchase lands at index before, the size of the success list before buying.
        int before = app.successes.size();
        BillingClient.armPurchase(productId);
        controller.makePurchase(activity, productId, payload);
        awaitMain(() -> app.successes.size() > before);
        return app.successes.get(before);
    }

    private static class App implements InitInAppPurchasesListener3, PurchaseHandler {
        final List<String> events = new ArrayList<>();
        final List<Purchase> successes = new ArrayList<>();
        final List<Integer> failureCodes = new ArrayList<>();

        @Override
        public void onPurchaseServiceConnected() {
            events.add("connected");
        }

        @Override
        public void onPurchaseServiceDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onFailure(Exception exception) {
            events.add("failure: " + exception.getMessage());
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase) {
            successes.add(purchase);
        }

        @Override
        public void onPurchaseFailure(int errorCode, String message) {
            failureCodes.add(errorCode);
        }
    }
}
