/*
 * Mutable outcome of an interceptor step: status code, message, body and a failure flag.
 */
package intercept;

public final class InterceptResponse {
    public int code;
    public String msg;
    public String body;
    public boolean failed;
}
