/*
 * Wraps an optional delegate WebViewClient. URL-loading decisions go entirely to the delegate when
 * one is set. Request interception tries the delegate first and falls back to default behavior
 * when the delegate returns null. The request-object overload also records the Referer header of
 * requests from one specific host into the shared UrlInterceptor before falling back.
 */
package app.webbridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import intercept.UrlInterceptor;
import log.AppLogger;

/**
 * 包装 WebViewClient，并缓存 wx.tenpay.com 请求的 Referer
 */
public final class WrappedWebViewClient extends WebViewClient {

    public final UrlInterceptor interceptor;
    /**
     * Null when built with the one-argument constructor, in which case each override uses the
     * WebViewClient default.
     */
    public WebViewClient delegate;

    /**
     * 构造函数1
     * @param interceptor URL 拦截器，包含缓存的 referer 信息
     */
    public WrappedWebViewClient(UrlInterceptor interceptor) {
        super();
        this.interceptor = interceptor;
    }

    /**
     * 构造函数2：包装另一个 WebViewClient
     * @param interceptor URL 拦截器，包含缓存的 referer 信息
     * @param delegate 原始的 WebViewClient
     */
    public WrappedWebViewClient(UrlInterceptor interceptor, WebViewClient delegate) {
        super();
        this.interceptor = interceptor;
        this.delegate = delegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The delegate's answer is returned even when it is false, so super is never consulted
        // while a delegate is set.
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;
        if (delegate != null) {
            response = delegate.shouldInterceptRequest(view, request);
            // When the delegate returns a response, that response wins and the Referer for this
            // request is not cached.
            if (response != null) {
                return response;
            }
        }

        if (request != null && request.getRequestHeaders() != null) {
            String referer = request.getRequestHeaders().get("Referer");
            // 缓存 wx.tenpay.com 的 Referer URL
            if (!TextUtils.isEmpty(referer)) {
                Uri uri = Uri.parse(referer);
                // The host must match exactly, so subdomains and other hosts are ignored; each
                // match overwrites the previously cached value.
                if ("wx.tenpay.com".equals(uri.getHost())) {
                    interceptor.cachedReferer = referer;
                    AppLogger.info("MUrlIntercept", "Cache wx.tenpay.com Referer: " + referer);
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * This URL-string overload only delegates and never caches a Referer, since it receives no
     * request headers.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        if (delegate != null) {
            response = delegate.shouldInterceptRequest(view, url);
            if (response != null){
                return response;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }
}
