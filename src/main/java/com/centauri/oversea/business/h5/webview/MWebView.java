/*
 * Holds per-page state that CTIWebActivity sets and that the bridge and clients can read, such as
 * the pay channel, the interception and report switches and the current URL. runOnUiThread lets
 * code on any thread reach the main looper.
 */
package com.centauri.oversea.business.h5.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.webbridge.ActivityCallback;
import app.webbridge.JsBridge;
import app.webbridge.MWebChromeClient;
import app.webbridge.MWebViewClient;
import intercept.UrlInterceptor;

/**
 * The pay page's web view: JavaScript on, the JS bridge as "AndroidBridge", MWebViewClient and
 * MWebChromeClient.
 */
public class MWebView extends WebView {
    public final JsBridge jsBridge;
    public ActivityCallback activityCallback;
    public boolean firstLoadPending;
    public int isCache;
    public String payChannel;
    public String currentPageUrl;
    public boolean interceptEnabled;
    public UrlInterceptor urlInterceptor;
    public boolean reportEnabled;

    public MWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        jsBridge = new JsBridge(context, this);
        addJavascriptInterface(jsBridge, "AndroidBridge");
        setWebViewClient(new MWebViewClient(this));
        setWebChromeClient(new MWebChromeClient(this));
        // Set to true here, marking that the first page load is still pending.
        firstLoadPending = true;
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once; otherwise it is posted and runs later, so
        // it may not have finished by the time this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
