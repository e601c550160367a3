package intercept;

import android.content.Context;

import app.gateway.PageListener;
import app.res.ResourceUtil;
import com.centauri.oversea.newapi.CTIPayNewAPI;
import common.NetUtils;
import keys.KeyExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The chain's request step: sends the page's merchant and order ids, with the session's current
 * key, to the payment server, whose address is the string resource pay_server_url, and returns its
 * answer. Unreachable: a failed response.
 */
public final class RequestInterceptor implements Interceptor {
    private final KeyExecutor keys;

    public RequestInterceptor(KeyExecutor keys) {
        this.keys = keys;
    }

    @Override
    public InterceptResponse intercept(PageListener page, InterceptResponse interceptResponse) {
        InterceptResponse response = new InterceptResponse();
        try {
            HttpURLConnection conn = post(CTIPayNewAPI.singleton().getApplicationContext(), "order",
                    page.getMerchantId(), page.getOrderId(), keys.key);
            response.code = conn.getResponseCode();
            response.msg = conn.getResponseMessage();
            response.body = read(conn);
        } catch (IOException e) {
            response.code = -1;
            response.msg = e.toString();
            response.failed = true;
        }
        return response;
    }

    /** POSTs merchant_id, order_id and the key, where there is one, to path under the payment server's address. */
    public static HttpURLConnection post(Context context, String path, String merchantId, String orderId, String key) throws IOException {
        URL url = new URL(ResourceUtil.getString(context, "pay_server_url") + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("merchant_id=" + NetUtils.encode(1, merchantId) + "&order_id=" + NetUtils.encode(1, orderId)
                    + (key != null ? "&key=" + NetUtils.encode(1, key) : "")).getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    public static String read(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
