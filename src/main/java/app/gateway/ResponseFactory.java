/*
 * Builds an InterceptResponse with only the given code and message set, leaving its other fields
 * as the constructor leaves them.
 */
package app.gateway;

import intercept.InterceptResponse;

public final class ResponseFactory {
    public static InterceptResponse create(int code, String msg) {
        InterceptResponse response = new InterceptResponse();
        response.code = code;
        response.msg = msg;
        return response;
    }
}
