/*
 * Stand-in for the payment server (a billing service that can't be had here), on the JDK's
 * com.sun.net.httpserver. It listens at the address the app's pay_server_url names. POST "order"
 * answers each order unpaid, computed from the request's merchant_id and order_id; only a test's
 * own answerNext call sets another answer (once). POST "key" hands out a new key computed from
 * the ids.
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class PayServer {
    /** Each request seen: "path|merchant_id|order_id". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ArrayDeque<String> answers = new ArrayDeque<>();
    private final HttpServer server;
    private int keys;

    public PayServer(String address) throws IOException {
        URI uri = URI.create(address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The next order request gets this body instead of the computed answer. */
    public synchronized void answerNext(String body) {
        answers.add(body);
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
        requests.add(path + "|" + merchantId + "|" + orderId);
        String body;
        synchronized (this) {
            if (path.endsWith("/key")) {
                body = Integer.toHexString(Objects.hash(merchantId, orderId, ++keys));
            } else if (!answers.isEmpty()) {
                body = answers.poll();
            } else {
                try {
                    body = new JSONObject().put("order", new JSONObject().put("ret", 0).put("merchant_id", merchantId)
                            .put("order_id", orderId).put("status", "unpaid")).toString();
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
