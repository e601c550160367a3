package call;

import app.gateway.PageListener;
import intercept.InterceptChain;
import intercept.InterceptResponse;
import intercept.Interceptor;

/**
 * One pass of a page through the chain. Each interceptor gets the previous one's response; a failed
 * response ends the pass.
 */
public final class InterceptCall {
    public final InterceptChain chain;
    public final PageListener page;

    public InterceptCall(InterceptChain chain, PageListener page) {
        this.chain = chain;
        this.page = page;
    }

    public InterceptResponse proceed(boolean retry) {
        InterceptResponse response = null;
        for (Interceptor interceptor : chain.interceptors) {
            response = interceptor.intercept(page, response);
            if (response != null && response.failed) {
                break;
            }
        }
        return response;
    }
}
