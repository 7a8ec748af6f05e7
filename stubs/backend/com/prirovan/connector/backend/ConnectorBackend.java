// Stand-in for the connector backend, a server that can't be had here: a small HTTP server on
// 127.0.0.1 that the tests and the example start in-process. It keeps one store's and app's offer
// catalogue, given at start, and in memory which user holds which purchase token.
package com.prirovan.connector.backend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConnectorBackend implements AutoCloseable {

    private final JsonAdapter<Map<String, Object>> json = new Moshi.Builder().build()
            .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));
    private final String storeId;
    private final String appId;
    private final List<String> offerIds;
    private final Map<String, String> holders = new HashMap<>();
    private final HttpServer server;
    private int requests;

    private ConnectorBackend(String storeId, String appId, List<String> offerIds) throws IOException {
        this.storeId = storeId;
        this.appId = appId;
        this.offerIds = offerIds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a backend on a free port of 127.0.0.1 that offers these ids to the store and app. */
    public static ConnectorBackend start(String storeId, String appId, String... offerIds) throws IOException {
        return new ConnectorBackend(storeId, appId, Arrays.asList(offerIds));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The user that holds the purchase token, or null. */
    public synchronized String holderOf(String purchaseToken) {
        return holders.get(purchaseToken);
    }

    /** How many requests the backend has answered. */
    public synchronized int requestCount() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            if (path.equals("/offers") && !post) {
                offers(exchange);
            } else if (path.equals("/purchases/register") && post) {
                register(exchange, json.fromJson(read(exchange.getRequestBody())));
            } else if (path.equals("/purchases/assign") && post) {
                assign(exchange, json.fromJson(read(exchange.getRequestBody())));
            } else {
                send(exchange, 404, "unknown: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void offers(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        if (!storeId.equals(query.get("storeId")) || !appId.equals(query.get("appId"))) {
            send(exchange, 404, "no offers for store " + query.get("storeId") + " and app " + query.get("appId"));
            return;
        }
        List<Object> offers = new ArrayList<>();
        for (String id : offerIds) {
            offers.add(Map.of("identifier", id));
        }
        send(exchange, 200, json.toJson(Map.of("offers", offers)));
    }

    private void register(HttpExchange exchange, Map<String, Object> body) throws IOException {
        String userId = text(body, "userId");
        String token = text(body, "purchaseToken");
        if (userId.isEmpty() || text(body, "userToken").isEmpty() || token.isEmpty()) {
            send(exchange, 400, "userId, userToken and purchaseToken are required");
        } else if (heldByOther(token, userId)) {
            send(exchange, 409, "purchase token held by another user");
        } else {
            holders.put(token, userId);
            send(exchange, 200, json.toJson(purchase(userId, body)));
        }
    }

    @SuppressWarnings("unchecked")
    private void assign(HttpExchange exchange, Map<String, Object> body) throws IOException {
        String userId = text(body, "userId");
        List<Map<String, Object>> purchases = (List<Map<String, Object>>) body.get("purchases");
        if (userId.isEmpty()) {
            send(exchange, 400, "userId is required");
            return;
        }
        for (Map<String, Object> p : purchases) {
            if (heldByOther(text(p, "purchaseToken"), userId)) {
                send(exchange, 409, "purchase token held by another user");
                return;
            }
        }
        List<Object> assigned = new ArrayList<>();
        for (Map<String, Object> p : purchases) {
            holders.put(text(p, "purchaseToken"), userId);
            assigned.add(purchase(userId, p));
        }
        send(exchange, 200, json.toJson(Map.of("userId", userId, "purchases", assigned)));
    }

    private boolean heldByOther(String token, String userId) {
        return holders.containsKey(token) && !holders.get(token).equals(userId);
    }

    private static Map<String, Object> purchase(String userId, Map<String, Object> from) {
        Map<String, Object> purchase = new LinkedHashMap<>();
        purchase.put("userId", userId);
        purchase.put("productId", from.get("productId"));
        purchase.put("purchaseToken", from.get("purchaseToken"));
        purchase.put("orderId", from.get("orderId"));
        return purchase;
    }

    private static String text(Map<String, Object> body, String name) {
        Object value = body.get(name);
        return value == null ? "" : value.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
