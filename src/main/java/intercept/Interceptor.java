/*
 * One chain step: it gets the page and the previous response and returns the response to use next.
 */
package intercept;

import app.gateway.PageListener;

public interface Interceptor {
    InterceptResponse intercept(PageListener page, InterceptResponse interceptResponse);
}
