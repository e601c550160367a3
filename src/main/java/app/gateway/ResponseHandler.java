/*
 * Reacts to a page's chain: handle for each event with its order and sub codes, finish with a
 * response, and cancel.
 */
package app.gateway;

import intercept.InterceptResponse;

public abstract class ResponseHandler {
    public abstract void handle(int order, int sub, PageListener page, InterceptResponse interceptResponse);

    public abstract void finish(PageListener page, InterceptResponse interceptResponse);

    public abstract void cancel(PageListener page);
}
