/*
 * Stand-in for the payment server (a billing service that can't be had here), on the JDK's
 * com.sun.net.httpserver. It listens at the address the app's pay_server_url names. POST "key"
 * hands out a new key computed from the ids. POST "order" answers an order whose key is one it has
 * handed out unpaid, and any other order with ret 1094 (a key change), both computed from the
 * request's merchant_id and order_id.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class PayServer {
    /** Each request seen: "path|merchant_id|order_id|key". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HashSet<String> handedOut = new HashSet<>();
    private final HttpServer server;
    private int keys;

    public PayServer(String address) throws IOException {
        URI uri = URI.create(address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        HashMap<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String merchantId = form.get("merchant_id");
        String orderId = form.get("order_id");
        String key = form.getOrDefault("key", "");
        requests.add(path + "|" + merchantId + "|" + orderId + "|" + key);
        String body;
        synchronized (this) {
            if (path.endsWith("/key")) {
                body = Integer.toHexString(Objects.hash(merchantId, orderId, ++keys));
                handedOut.add(body);
            } else {
                try {
                    boolean known = handedOut.contains(key);
                    JSONObject order = new JSONObject().put("ret", known ? 0 : 1094).put("merchant_id", merchantId)
                            .put("order_id", orderId);
                    if (known) {
                        order.put("status", "unpaid");
                    }
                    body = new JSONObject().put("order", order).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
