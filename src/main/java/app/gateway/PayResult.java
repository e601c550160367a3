package app.gateway;

import intercept.InterceptResponse;
import request.InterceptConfig;

/**
 * Outcome of one dispatched payment call.
 */
public final class PayResult {
    public InterceptConfig config;
    public InterceptResponse response;
}
