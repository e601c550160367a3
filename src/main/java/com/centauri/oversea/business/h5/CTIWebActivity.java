package com.centauri.oversea.business.h5;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import activity.WebActivityHolder;
import app.webbridge.DetectTask;
import com.centauri.oversea.business.h5.webview.MWebView;
import common.EventTracker;
import intercept.InterceptRouter;
import intercept.UrlInterceptor;

/**
 * The pay screen: a progress bar over MWebView, which loads the intent's "url" extra. The
 * "env" extra fills {env} in intercept rule targets. The "payChannel" extra names the pay
 * channel, "reportEnabled" (default false) turns on the page lifecycle reports and
 * "interceptEnabled" (default true) the URL interception.
 */
public class CTIWebActivity extends Activity {
    public InterceptRouter router;
    public UrlInterceptor urlInterceptor;
    public ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventTracker.record("webview_load");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        MWebView webView = new MWebView(this);
        root.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(root);
        router = new InterceptRouter();
        String env = getIntent().getStringExtra("env");
        urlInterceptor = new UrlInterceptor(env != null ? env : "");
        webView.activityCallback = new WebActivityHolder(this);
        webView.urlInterceptor = urlInterceptor;
        webView.payChannel = getIntent().getStringExtra("payChannel");
        webView.reportEnabled = getIntent().getBooleanExtra("reportEnabled", false);
        webView.interceptEnabled = getIntent().getBooleanExtra("interceptEnabled", true);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            EventTracker.record("page_load");
            new DetectTask(webView, url, 0).run();
        }
    }
}
