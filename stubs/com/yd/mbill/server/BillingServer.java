/*
 * Stand-in for the game's billing server (it is not part of this app): a small HTTP server on
 * 127.0.0.1, at a free port, answering the paths that ServerConnectBiz calls in the shapes it
 * reads. It issues orderIds and authKeys and keeps its orders, serves the Play Store stand-in's
 * public key as appKey (store "google", svcType 1), echoes purchaseData, and prints each request.
 * A test's own call to reply() makes a path answer with a given HTTP code and body instead.
 * Like a server across a network, it answers each request on a thread of its own after a round
 * trip's time (async-http 1.4.4 shares one HTTP context between its requests, and two of them
 * sent at once can clash when one's reply comes back within microseconds).
 */
package com.yd.mbill.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServer {
    static final long ROUND_TRIP_MS = 30;
    /** "METHOD path body-or-query" of each request, in the order they came */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> mReplies = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mOrders = new LinkedHashMap<>();
    private final HttpServer mServer;
    private final String mAppKey;

    public BillingServer(String appKey) throws IOException {
        mAppKey = appKey;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public void reply(String path, int httpCode, String body) {
        mReplies.put(path, new String[]{Integer.toString(httpCode), body});
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + path + " "
                + (body.isEmpty() ? exchange.getRequestURI().getRawQuery() : body);
        System.out.println("server " + request);
        requests.add(request);

        String[] reply = mReplies.get(path);
        if (reply == null) {
            try {
                JSONObject answer = answer(path.replaceAll("/$", ""), new JSONObject(body.isEmpty() ? "{}" : body));
                reply = new String[]{answer == null ? "404" : "200", answer == null ? "" : answer.toString()};
            } catch (JSONException e) {
                reply = new String[]{"400", e.getMessage()};
            }
        }
        byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
        try {
            Thread.sleep(ROUND_TRIP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject answer(String path, JSONObject in) throws JSONException {
        JSONObject out = new JSONObject().put("status", 200).put("message", "OK");
        switch (path) {
            case "/site/service":
                return out.put("result", new JSONObject().put("store", "google").put("svcType", 1).put("appKey", mAppKey));
            case "/androidpay/itemOrder": {
                JSONObject order = newOrder(in.getString("productId"), UUID.randomUUID().toString(), in.optString("uuId"));
                return out.put("result", order);
            }
            case "/androidpay/itemBillCheck": {
                // a store purchase with no order here yet is recorded as a new order
                JSONObject order = orderByAuthKey(in.getString("authKey"));
                if (order == null) order = newOrder(in.getString("productId"), in.getString("authKey"), in.optString("uuId"));
                return out.put("orderId", order.getString("orderId")).put("authKey", order.getString("authKey"));
            }
            case "/androidpay/itemBill": {
                JSONObject order = mOrders.get(in.getString("orderId"));
                if (order == null || !order.getString("authKey").equals(in.getString("authKey"))) {
                    return out.put("status", 404).put("message", "Unknown order");
                }
                order.put("state", "billed");
                return out;
            }
            case "/androidpay/itemPurchase": {
                String purchaseData = in.getString("purchaseData");
                JSONObject order = mOrders.get(new JSONObject(purchaseData).getString("orderId"));
                if (order == null) return out.put("status", 404).put("message", "Unknown order");
                order.put("state", "delivered");
                return out.put("result", new JSONObject().put("purchaseData", purchaseData));
            }
            case "/androidpay/itemPurchaseFailed": {
                JSONObject order = mOrders.get(in.getString("orderId"));
                if (order != null) order.put("state", "failed");
                return out;
            }
            case "/androidpay/storeResult":
            case "/log/error":
            case "/log/connservice":
            case "/site/userinfo":
            case "/log/clientReturn":
                return out;
            default:
                return null;
        }
    }

    private JSONObject newOrder(String productId, String authKey, String uuId) throws JSONException {
        String orderId = "ORD" + (1000 + mOrders.size());
        JSONObject order = new JSONObject().put("orderId", orderId).put("authKey", authKey)
                .put("productId", productId).put("uuId", uuId).put("state", "ordered");
        mOrders.put(orderId, order);
        return order;
    }

    private JSONObject orderByAuthKey(String authKey) throws JSONException {
        for (JSONObject order : mOrders.values()) {
            if (order.getString("authKey").equals(authKey)) return order;
        }
        return null;
    }
}
