/*
 * Passes page events from an MWebView to its hosting web activity. JavaScript alerts whose message
 * is a bridge URL are parsed into parameters, may add URL-interception rules, and are handed to
 * the activity's router. Page-load progress drives the activity's progress bar and a one-time
 * load-timing report. Every alert is cancelled and consumed, so the page never shows a native
 * dialog.
 */
package app.webbridge;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.centauri.oversea.api.ErrorLogger;
import com.centauri.oversea.business.h5.CTIWebActivity;
import com.centauri.oversea.business.h5.webview.MWebView;

import intercept.InterceptRouter;
import app.gateway.PageLoadTask;
import common.Analytics;
import common.EventTracker;
import log.AppLogger;
import executor.TaskExecutor;
import activity.WebActivityHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MWebChromeClient extends WebChromeClient {
    /**
     * The view this client serves. When its activityCallback is null, alerts are just dismissed
     * and only the timing report runs.
     */
    public final MWebView webView;

    public MWebChromeClient(MWebView mWebView) {
        this.webView = mWebView;
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        ActivityCallback activityCallback = this.webView.activityCallback;
        if (activityCallback != null) {
            CTIWebActivity cTIWebActivity = ((WebActivityHolder) activityCallback).activity;
            InterceptRouter router = cTIWebActivity.router;
            // Only alerts with this prefix are parsed; other alerts skip parsing but still refresh
            // the interceptor rules below.
            if (message.startsWith("oversea://jsbridge?")) {
                HashMap<String, String> map = new HashMap<>();
                // This takes the text between the first and second '?' as the query.
                String query = message.split("\\?", -1)[1];
                // Turn the query part of the bridge URL into key/value pairs
                try {
                    if (!TextUtils.isEmpty(query)) {
                        String[] pairs = query.split("&");
                        for (int i = 0; i < pairs.length; i++) {
                            // With a limit of -1 a trailing empty value is kept, so "a=" maps a to
                            // an empty string. A pair with no '=' throws on keyValue[1]; the catch
                            // logs it, and the pairs parsed before it stay in the map. Values are
                            // not URL-decoded here.
                            String[] keyValue = pairs[i].split("=", -1);
                            if (!TextUtils.isEmpty(keyValue[0])) {
                                map.put(keyValue[0], keyValue[1]);
                            }
                        }
                    } else {
                        AppLogger.warn("url2Map", "The parameter after the URL is null");
                    }
                } catch (Exception e) {
                    AppLogger.error("url2Map", e.toString());
                }
                // Only the response action carries intercept rules. Its intercept value is
                // URL-decoded as UTF-8 and must be a JSON array of objects with rule and type,
                // plus an optional url, which optString turns into an empty string when absent.
                if ("response".equals(map.get("action"))) {
                    String intercept = map.get("intercept");
                    if (!TextUtils.isEmpty(intercept)) {
                        try {
                            String decoded = URLDecoder.decode(intercept, "utf-8");
                            AppLogger.debug("IH5", "interceptMsg: " + decoded);
                            JSONArray array = new JSONArray(decoded);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                InterceptRule interceptRule = new InterceptRule();
                                interceptRule.pattern = jsonObject.getString("rule");
                                interceptRule.target = jsonObject.optString("url");
                                interceptRule.type = jsonObject.getString("type");
                                // Rules are appended and never cleared here, so repeated responses
                                // build up the list. A JSON error partway through keeps the rules
                                // added before it.
                                router.rules.add(interceptRule);
                            }
                        } catch (UnsupportedEncodingException e) {
                            ErrorLogger.log(e, new StringBuilder("parseInterceptProtocol UnsupportedEncodingException: "), "IH5");
                        } catch (JSONException e) {
                            ErrorLogger.log(e, new StringBuilder("parseInterceptProtocol JSONException: "), "IH5");
                        }
                    }
                }
                // The router gets the parsed map for every bridge alert, whatever its action.
                router.handle(map);
            }
            // This assigns a reference, so the interceptor and the router share one list and later
            // router additions are seen by the interceptor as well.
            cTIWebActivity.urlInterceptor.rules = cTIWebActivity.router.rules;
        }
        // The JsResult is cancelled before returning true, which ends the page's alert call
        // without any dialog.
        jsResult.cancel();
        return true;
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
        MWebView mWebView = this.webView;
        ActivityCallback activityCallback = mWebView.activityCallback;
        // firstLoadPending limits the timing report to the first time progress reaches 100. It is
        // cleared afterwards, so later loads report nothing.
        if (mWebView.firstLoadPending && newProgress == 100) {
            EventTracker.stop("page_load");
            EventTracker.stop("webview_load");
            // page_load and webview_load are stopped before their elapsed times are read, while
            // process_load and webview_dom_load are read as they stand. The dom-load time is
            // reported under the isvisable key.
            long webviewTime = EventTracker.elapsed("webview_load");
            long processTime = EventTracker.elapsed("process_load");
            long pageTime = EventTracker.elapsed("page_load");
            long domLoadTime = EventTracker.elapsed("webview_dom_load");
            int isCache = mWebView.isCache;
            Analytics.instance.report("sdk.webview.end", "time=" + webviewTime + "&processtime=" + processTime + "&pagetime=" + pageTime + "&isvisable=" + domLoadTime + "&isCache=" + isCache);
            TaskExecutor.instance.execute(new PageLoadTask(mWebView, 3));
            mWebView.firstLoadPending = false;
        }
        if (activityCallback != null) {
            WebActivityHolder webActivityHolder = (WebActivityHolder) activityCallback;
            Log.d("CTIWebActivity", "progress: " + newProgress);
            CTIWebActivity cTIWebActivity = webActivityHolder.activity;
            // The bar is hidden at 100 and otherwise shown with the current value, so it reappears
            // whenever a later load reports progress below 100.
            if (newProgress == 100) {
                cTIWebActivity.progressBar.setVisibility(View.GONE);
            } else {
                cTIWebActivity.progressBar.setVisibility(View.VISIBLE);
                cTIWebActivity.progressBar.setProgress(newProgress);
            }
        }
    }
}
