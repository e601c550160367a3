package app.gateway;

/**
 * The request ("page") that goes through the interceptor chain.
 */
public interface PageListener {
    String getOrderId();

    String getMerchantId();

    void onEvent(int order, int sub, PageListener page);

    void onCancel();
}
