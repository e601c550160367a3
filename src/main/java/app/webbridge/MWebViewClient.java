/*
 * Routes every navigation of an MWebView through shouldOverrideUrlLoading, which launches listed
 * external-app schemes, injects a JavaScript bridge, reports pay results, applies regex intercept
 * rules, or reloads the URL itself, sometimes with a Referer header. Every path in that method
 * returns true, so the WebView never loads a URL on its own and each load comes from an explicit
 * loadUrl or activity launch here. onPageFinished stores currentPageUrl on the MWebView, and the
 * referer fallback later reads it by reflection, so that fallback only finds a value once a page
 * has finished. The other callbacks log, report analytics when reportEnabled is set, and pass load
 * and SSL errors to the activity callback.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.centauri.oversea.api.ErrorLogger;
import com.centauri.oversea.business.h5.webview.MWebView;

import app.gateway.PageLoadTask;

import app.res.ResourceUtil;

import common.Analytics;
import common.EventTracker;

import log.AppLogger;
import intercept.UrlInterceptor;
import executor.TaskExecutor;

import activity.WebActivityHolder;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * WebViewClient bound to one MWebView; callback parameters named webView are the framework's
 * WebView, while this.webView is the bound instance whose fields are read and written.
 */
public final class MWebViewClient extends WebViewClient {
    /**
     * Shared state holder: payChannel, jsBridge, activityCallback, interceptEnabled,
     * urlInterceptor, reportEnabled and currentPageUrl are all read or written through this
     * reference.
     */
    public final MWebView webView;

    /**
     * The MWebView is stored as given and is not checked for null; every callback dereferences it.
     */
    public MWebViewClient(MWebView webView) {
        this.webView = webView;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        AppLogger.info("MWebView", "shouldOverrideUrlLoading url: " + url);
        AppLogger.info("MWebView", "payChannel = : " + this.webView.payChannel);
        // contains() matches the scheme text anywhere in the URL, not only as a prefix, so a web
        // URL carrying one of these strings in its query is also handed to an external app.
        if (url.contains("weixin://") || url.contains("shopeeid://") || url.contains("nidlogin://") || url.contains("kakaotalk://") || url.contains("gojek://")) {
            try {
                AppLogger.info("MWebView", "Detected external app scheme, attempting to launch: ".concat(url));
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK lets the launch work from a Context that may not be an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.getContext().startActivity(intent);
                return true;
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("Failed to launch external app for URL: ").append(url).append(", error: "), "MWebView");
                // Returning true even on failure stops the WebView from trying to load a scheme it
                // cannot render.
                return true;
            }
        }
        if ("https://__bridge_loaded__/".equals(url)) {
            // Injects the WebViewJavascriptBridge object into the page
            JsBridge jsBridge = this.webView.jsBridge;
            if ("https://__bridge_loaded__/".equals(url)) {
                // The script defines the bridge only if it is absent, so repeated bridge URLs do
                // not replace registered handlers; callHandler posts {action, content} as JSON to
                // window.AndroidBridge and keeps only the latest callback; queued WVJBCallbacks
                // functions each receive the bridge once and the queue is then cleared.
                jsBridge.webView.evaluateJavascript("if (!window.WebViewJavascriptBridge) {  window.WebViewJavascriptBridge = {    _handlers: {},    callHandler: function(action, data, callback) {      if (callback) this.callback = callback;      window.AndroidBridge.postMessage(JSON.stringify({action: action, content: data}));    },    callback: null,    registerHandler: function(handlerName, handler) {      if (!this._handlers) this._handlers = {};      this._handlers[handlerName] = handler;    },    _callHandler: function(handlerName, data, responseCallback) {      var handler = this._handlers && this._handlers[handlerName];      if (handler && typeof handler === 'function') {        try {          handler(data, responseCallback);        } catch (e) {          console.error('Handler error:', e);        }      }    }  };  if (window.WVJBCallbacks) {    for (var i = 0; i < window.WVJBCallbacks.length; i++) {      window.WVJBCallbacks[i](window.WebViewJavascriptBridge);    }    window.WVJBCallbacks = null;  }}",
                        new JsResultCallback(jsBridge, 0));
            }
            return true;
        }
        // Pay-result URLs are only consumed when payChannel is os_mp; on other channels they fall
        // through to the interceptor or plain loading. activityCallback must be a non-null
        // WebActivityHolder here; success reports 0, cancel reports 1.
        if ("centauri://sdk.os_mp.result.success".equals(url) && "os_mp".equals(this.webView.payChannel)) {
            ((WebActivityHolder) this.webView.activityCallback).onPayResult(0);
            return true;
        }
        if ("centauri://sdk.os_mp.result.cancel".equals(url) && "os_mp".equals(this.webView.payChannel)) {
            ((WebActivityHolder) this.webView.activityCallback).onPayResult(1);
            return true;
        }
        // If interception is off or no interceptor is set, control skips to the referer= check at
        // the end.
        if (this.webView.interceptEnabled) {
            UrlInterceptor urlInterceptor = this.webView.urlInterceptor;
            if (urlInterceptor != null) {
                // The WrappedWebViewClient is installed once. The instanceof check stops repeated
                // navigations from wrapping it again, and an existing client is handed to the
                // wrapper.
                if (webView.getWebViewClient() == null) {
                    webView.setWebViewClient(new WrappedWebViewClient(urlInterceptor));
                } else if (!(webView.getWebViewClient() instanceof WrappedWebViewClient)) {
                    webView.setWebViewClient(new WrappedWebViewClient(urlInterceptor, webView.getWebViewClient()));
                }
                // With an empty URL or no rules, the interceptor's static handleUrl gets the first
                // chance; only when it declines does the pay-channel referer logic run.
                if (TextUtils.isEmpty(url) || urlInterceptor.rules == null || urlInterceptor.rules.isEmpty()) {
                    if (!UrlInterceptor.handleUrl(webView, url)) {
                        // The pay channel is read reflectively from the web view
                        String channel = null;
                        try {
                            if (webView instanceof MWebView) {
                                // getDeclaredField only sees fields declared on the exact runtime
                                // class, so on a subclass of MWebView this throws, is logged, and
                                // channel stays null, which leads to a plain loadUrl.
                                Field declaredField = webView.getClass().getDeclaredField("payChannel");
                                declaredField.setAccessible(true);
                                channel = (String) declaredField.get(webView);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e, new StringBuilder("Error getting payChannel: "), "MUrlIntercept");
                        }
                        // Only these three channels get external-scheme launching and Referer
                        // injection; any other channel, including null, falls through to a plain
                        // loadUrl.
                        if ("os_mp".equals(channel) || "os_midaspay".equals(channel) || "h5_mall".equals(channel)) {
                            // Unlike the launch at the top of the method, this intent has no
                            // NEW_TASK flag, and a failed launch does not return: it continues to
                            // the referer lookup and loads the URL in the WebView.
                            if (url.contains("weixin://") || url.contains("shopeeid://") || url.contains("nidlogin://") || url.contains("kakaotalk://") || url.contains("gojek://")) {
                                try {
                                    AppLogger.info("MUrlIntercept", "Handling unknown URL scheme: ".concat(url));
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                    webView.getContext().startActivity(intent);
                                    return true;
                                } catch (Exception e) {
                                    ErrorLogger.log(e, new StringBuilder("Failed to handle URL scheme: ").append(url).append(", error: "), "MUrlIntercept");
                                }
                            }
                            // Referer lookup order: cached tenpay referer, inner referer, current page url, default url
                            String referer = null;
                            try {
                                // A cached referer wins for every later navigation handled by this
                                // interceptor, so once set it is reused without re-reading the
                                // MWebView.
                                if (!TextUtils.isEmpty(urlInterceptor.cachedReferer)) {
                                    AppLogger.debug("MUrlIntercept", "Get cached wx.tenpay.com Referer: " + urlInterceptor.cachedReferer);
                                    referer = urlInterceptor.cachedReferer;
                                } else {
                                    if (webView instanceof MWebView) {
                                        MWebView mWebView = (MWebView) webView;
                                        try {
                                            Field declaredField2 = mWebView.getClass().getDeclaredField("referer");
                                            declaredField2.setAccessible(true);
                                            referer = (String) declaredField2.get(mWebView);
                                            // Only an inner referer containing the checked host is
                                            // cached; any other value is discarded so the lookup
                                            // moves on to currentPageUrl.
                                            if (referer != null && referer.contains("wx.tenpay.com")) {
                                                urlInterceptor.cachedReferer = referer;
                                                AppLogger.debug("MUrlIntercept", "Get MWebView inner referer:" + referer);
                                            } else {
                                                referer = null;
                                            }
                                        } catch (NoSuchFieldException ignored) {
                                        }
                                        if (referer == null) {
                                            // currentPageUrl is written by onPageFinished; before
                                            // any page finishes it is typically null and the
                                            // lookup moves on to getUrl(). A missing field here is
                                            // not caught locally and ends in the outer catch with
                                            // referer null.
                                            Field declaredField3 = mWebView.getClass().getDeclaredField("currentPageUrl");
                                            declaredField3.setAccessible(true);
                                            referer = (String) declaredField3.get(mWebView);
                                            if (referer != null && !referer.isEmpty()) {
                                                AppLogger.debug("MUrlIntercept", "Get MWebView currentPageUrl:" + referer);
                                            } else {
                                                referer = null;
                                            }
                                        }
                                    }
                                    if (referer == null) {
                                        referer = webView.getUrl();
                                        if (referer == null || referer.isEmpty()) {
                                            referer = null;
                                        } else {
                                            AppLogger.debug("MUrlIntercept", "Get WebView default url:" + referer);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e, new StringBuilder("Error getting current page URL: "), "MUrlIntercept");
                                referer = null;
                            }
                            // Without a usable referer the URL is still loaded, just without the
                            // extra header, at the plain loadUrl below.
                            if (referer != null && !referer.isEmpty()) {
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Referer", referer);
                                AppLogger.info("MUrlIntercept", "Loading URL with Referer for os_h5: ".concat(referer));
                                AppLogger.info("MUrlIntercept", "Target URL: ".concat(url));
                                webView.loadUrl(url, headers);
                                return true;
                            }
                        }
                        webView.loadUrl(url);
                    }
                } else {
                    Iterator<InterceptRule> it = urlInterceptor.rules.iterator();
                    InterceptRule interceptRule = null;
                    while (true) {
                        if (it.hasNext()) {
                            InterceptRule candidate = it.next();
                            if (Pattern.matches(candidate.pattern, url)) {
                                interceptRule = candidate;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    AppLogger.info("MUrlIntercept", "------->0");
                    if (interceptRule != null) {
                        // For a scheme rule a failed launch is swallowed and control drops to the
                        // not-installed toast after the rule branches.
                        if (interceptRule.type.equals("scheme")) {
                            try {
                                webView.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                                return true;
                            } catch (Exception ignored) {
                            }
                        } else if (interceptRule.type.equals("intent")) {
                            try {
                                // Component and selector are cleared so the page cannot name the
                                // exact activity. Only an implicit match is resolved.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                // When no activity resolves, the toast is shown and the navigation
                                // is consumed, so the page stays where it is.
                                if (webView.getContext().getPackageManager().resolveActivity(intent, 0) == null) {
                                    Context context = webView.getContext();
                                    Toast.makeText(context, ResourceUtil.getString(context, "unipay_error_not_installed"), Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                try {
                                    webView.getContext().startActivity(intent);
                                    return true;
                                } catch (Exception e) {
                                    // A launch failure here, like a URISyntaxException below, also
                                    // ends at the not-installed toast after the rule branches.
                                    Log.e("MUrlIntercept", "ActivityNotFoundException: " + e.getLocalizedMessage());
                                }
                            } catch (URISyntaxException e) {
                                Log.e("MUrlIntercept", "URISyntaxException: " + e.getLocalizedMessage());
                            }
                        } else if (interceptRule.type.equals("referrer")) {
                            HashMap<String, String> headers = new HashMap<>();
                            try {
                                int queryStart = url.lastIndexOf('?');
                                String query = queryStart != -1 ? url.substring(queryStart) : "";
                                String refererUrl = interceptRule.target.replace("{env}", urlInterceptor.getEnv()) + query;
                                AppLogger.debug("MUrlIntercept", " handleReferrer matched url: ".concat(url));
                                AppLogger.debug("MUrlIntercept", "handleReferrer integerUrl url: " + refererUrl);
                                headers.put("Referer", refererUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If building the header threw, headers is empty and the original URL
                            // still loads, just without a Referer.
                            webView.loadUrl(url, headers);
                            return true;
                        } else {
                            // Any other rule type redirects: the WebView loads the rewritten
                            // target with the original query instead of the requested URL.
                            int queryStart2 = url.lastIndexOf('?');
                            String query2 = queryStart2 != -1 ? url.substring(queryStart2) : "";
                            String targetUrl = interceptRule.target.replace("{env}", urlInterceptor.getEnv()) + query2;
                            AppLogger.debug("MUrlIntercept", "handleCustomUrl matched url: ".concat(url));
                            AppLogger.debug("MUrlIntercept", "handleCustomUrl integerUrl url: " + targetUrl);
                            webView.loadUrl(targetUrl);
                            return true;
                        }
                        // Reached only when a scheme or intent rule could not start an activity;
                        // the method still returns true, so nothing is loaded.
                        Context context2 = webView.getContext();
                        Toast.makeText(context2, ResourceUtil.getString(context2, "unipay_error_not_installed"), Toast.LENGTH_LONG).show();
                    } else if (!UrlInterceptor.handleUrl(webView, url)) {
                        webView.loadUrl(url);
                    }
                }
                return true;
            }
        }
        if (url.contains("referer=")) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Referer", url.split("referer=", -1)[1].split("&")[0]);
            webView.loadUrl(url, headers);
            return true;
        }
        // Loading the URL explicitly while returning true keeps every navigation going through
        // this method's own loadUrl calls.
        webView.loadUrl(url);
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Logs the start only; the base class does the rest.
        AppLogger.debug("MWebView", "onPageStarted url: " + url);
        super.onPageStarted(webView, url, bitmap);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        AppLogger.debug("MWebView", "onPageCommitVisible url: " + url);
        // The DOM-load event is recorded only when reporting is enabled on the bound MWebView.
        if (this.webView.reportEnabled) {
            EventTracker.record("webview_dom_load");
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        AppLogger.debug("MWebView", "onPageFinished url: " + url);
        super.onPageFinished(webView, url);
        // This value feeds the currentPageUrl fallback in the referer lookup of
        // shouldOverrideUrlLoading, so it always holds the last finished page.
        this.webView.currentPageUrl = url;
        AppLogger.debug("MWebView", "Updated currentPageUrl for referer: " + this.webView.currentPageUrl);
        if (this.webView.reportEnabled) {
            Analytics.instance.report("sdk.webview.onfinish", "");
        }
        if (this.webView.reportEnabled) {
            // The PageLoadTask runs on the shared executor, not on the callback thread, and is
            // queued only when reporting is on.
            TaskExecutor.instance.execute(new PageLoadTask(this.webView, 3));
        }
        ActivityCallback activityCallback = this.webView.activityCallback;
        // With a callback present this branch only writes a log line; no callback method is
        // called.
        if (activityCallback != null) {
            AppLogger.debug("CTIWebActivity", "setListeners ".concat("onPageFinished: " + url));
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The base call happens before reporting, and the error description is what the activity
        // callback receives.
        AppLogger.error("MWebView", "onReceivedError description: " + description);
        super.onReceivedError(webView, errorCode, description, failingUrl);
        if (this.webView.reportEnabled) {
            Analytics.instance.report("sdk.webview.err", "");
            TaskExecutor.instance.execute(new PageLoadTask(this.webView, 3));
        }
        // Precondition: activityCallback must be a WebActivityHolder or the cast throws.
        ActivityCallback activityCallback = this.webView.activityCallback;
        if (activityCallback != null) {
            ((WebActivityHolder) activityCallback).onLoadError(description);
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // WebView calls this method off the UI thread, so the bridge-URL work is handed to
        // runOnUiThread instead of touching the view here.
        String uri = webResourceRequest.getUrl().toString();
        if ("https://__bridge_loaded__/".equals(uri)) {
            this.webView.runOnUiThread(new DetectTask(this, webResourceRequest, 1));
        }
        // Request Referer headers are only logged; nothing here stores them for the referer
        // lookup.
        if (webResourceRequest.getRequestHeaders() != null) {
            String referer = webResourceRequest.getRequestHeaders().get("Referer");
            if (referer != null && !referer.isEmpty()) {
                AppLogger.info("MWebView", "Captured Referer from request headers: ".concat(referer));
            }
        }
        // Every request, including the bridge URL, is passed to the base implementation, which
        // returns null so the WebView loads the resource normally.
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // The certificate can be null, hence the explicit "null" text in the log.
        SslCertificate certificate = sslError.getCertificate();
        String url = webView.getUrl();
        AppLogger.error("MWebView", new StringBuilder("onReceivedSslError:").append(sslError.getPrimaryError()).append(", cert=").append(certificate == null ? "null" : certificate.toString()).append(", pageUrl=").append(url).toString());
        // The base implementation cancels the load, so the page is not shown after an SSL error;
        // the callback is then told with a fixed message, and it must be a WebActivityHolder when
        // present.
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
        ActivityCallback activityCallback = this.webView.activityCallback;
        if (activityCallback != null) {
            ((WebActivityHolder) activityCallback).onLoadError("request error,https ssl error.");
        }
    }
}
