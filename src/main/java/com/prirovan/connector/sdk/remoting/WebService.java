/*
 * Each backend call is built as a method, a path and an optional JSON body. send runs it on a new
 * daemon thread and posts exactly one of onSuccess or onFailure to the main looper; onCancel is
 * never called here. request opens an HttpURLConnection to the base URL plus the path, writes the
 * body through Moshi and parses a 2xx body into the requested type. Any other status becomes a
 * WebServiceException with the status and the error body. Nothing is queued or retried, so answers
 * can arrive in any order.
 */
package com.prirovan.connector.sdk.remoting;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.squareup.moshi.Moshi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the connector backend over HTTP with JSON bodies. Each request runs on a thread of its
 * own; its callback runs on the main thread.
 */
public class WebService {

    private final C1ConnectorSettings settings;
    /**
     * One Moshi instance is shared by all requests; an adapter is obtained from it on each call.
     */
    private final Moshi moshi = new Moshi.Builder().build();
    /**
     * Bound to the main looper when the service is constructed, so callbacks always run on the
     * main thread, never on the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebService(C1ConnectorSettings settings) {
        this.settings = settings;
    }

    /** Lists the in-app offers of the store and app. */
    public void getAvailableInAppOffers(String storeId, String appId,
                                        WebServiceCallback<C1ConnectorGetInAppOffersResponse> callback) {
        // The ids are URL-encoded, so characters such as "&" or spaces cannot break the query
        // apart.
        send("GET", "/offers?storeId=" + Uri.encode(storeId) + "&appId=" + Uri.encode(appId), null,
                C1ConnectorGetInAppOffersResponse.class, callback);
    }

    /** Registers a purchase for a user, who is identified by id and token. */
    public void registerPurchase(String userId, String userToken, String purchaseToken,
                                 String productId, String orderId, String sku,
                                 WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // LinkedHashMap keeps insertion order, so the JSON fields are written in this order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("userId", userId);
        body.put("userToken", userToken);
        body.put("purchaseToken", purchaseToken);
        body.put("productId", productId);
        body.put("orderId", orderId);
        body.put("sku", sku);
        send("POST", "/purchases/register", body, C1ConnectorPurchaseResponse.class, callback);
    }

    /** Assigns the purchases to a user. */
    public void assignPurchases(String userId, List<Purchase> purchases,
                                WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        // Each purchase is sent as its sku (under productId), its token and its order id. An empty
        // list is sent as an empty array.
        List<Map<String, Object>> items = new ArrayList<>();
        for (Purchase purchase : purchases) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("productId", purchase.getSku());
            item.put("purchaseToken", purchase.getPurchaseToken());
            item.put("orderId", purchase.getOrderId());
            items.add(item);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("userId", userId);
        body.put("purchases", items);
        send("POST", "/purchases/assign", body, C1ConnectorAssignPurchasesResponse.class, callback);
    }

    private <T> void send(final String method, final String path, final Object body,
                          final Class<T> type, final WebServiceCallback<T> callback) {
        // Each call gets a new thread of its own; there is no pool and no limit on how many run at
        // once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable outcome;
                try {
                    // Any Exception, including a failed parse, is caught and becomes onFailure; an
                    // Error is not caught.
                    final T result = request(method, path, body, type);
                    outcome = new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(ApiResponseStatus.OK, result);
                        }
                    };
                } catch (final Exception e) {
                    C1Logger.error("[" + method + " " + path + "] failed: " + e.getMessage());
                    outcome = new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    };
                }
                // The outcome is posted rather than run here, so a callback may touch views and
                // app state without any locking.
                mainHandler.post(outcome);
            }
        }, "C1Connector-WebService");
        // As a daemon thread, it does not keep the JVM alive while a request is still pending.
        thread.setDaemon(true);
        thread.start();
    }

    private <T> T request(String method, String path, Object body, Class<T> type)
            throws IOException, WebServiceException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(settings.getBaseUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // A GET passes a null body, so no output stream is opened and no Content-Type header
            // is set.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(moshi.adapter(Object.class).toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Only the hundreds digit counts: 201 / 100 = 2 passes, while 404 / 100 = 4 throws.
            if (status / 100 != 2) {
                throw new WebServiceException(status, read(connection.getErrorStream()));
            }
            return moshi.adapter(type).fromJson(read(connection.getInputStream()));
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        // getErrorStream can return null, so an empty string stands in and the exception can still
        // be built.
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = stream) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return bytes.toString("UTF-8");
    }
}
