package keys;

import android.content.Context;

import intercept.RequestInterceptor;
import log.AppLogger;

import java.io.IOException;

/**
 * Holds the payment key that each order carries; refresh asks the payment server for a new one.
 */
public final class KeyExecutor {
    public volatile String key;

    public void refresh(Context context, String merchantId, String orderId) {
        AppLogger.debug("KeyExecutor", "refresh|" + merchantId + "|" + orderId);
        try {
            key = RequestInterceptor.read(RequestInterceptor.post(context, "key", merchantId, orderId, null));
        } catch (IOException e) {
            AppLogger.error("KeyExecutor", "refresh failed: " + e);
        }
    }
}
