package app.webbridge;

import android.text.TextUtils;
import android.util.Log;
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
import common.NetUtils;
import log.AppLogger;
import executor.TaskExecutor;
import activity.WebActivityHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MWebChromeClient extends WebChromeClient {
    public final MWebView webView;

    public MWebChromeClient(MWebView mWebView) {
        this.webView = mWebView;
    }

    @Override
    public final boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
        ActivityCallback activityCallback = this.webView.c;
        if (activityCallback != null) {
            CTIWebActivity cTIWebActivity = ((WebActivityHolder) activityCallback).activity;
            InterceptRouter router = cTIWebActivity.b;
            if (str2.startsWith("oversea://jsbridge?")) {
                Pattern pattern = NetUtils.pattern;
                HashMap<String, String> map = new HashMap<>();
                String query = str2.split("\\?", -1)[1];
                // Turn the query part of the bridge URL into key/value pairs
                try {
                    if (!TextUtils.isEmpty(query)) {
                        String[] pairs = query.split("&");
                        for (int i = 0; i < pairs.length; i++) {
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
                                router.rules.add(interceptRule);
                            }
                        } catch (UnsupportedEncodingException e) {
                            ErrorLogger.log(e, new StringBuilder("parseInterceptProtocol UnsupportedEncodingException: "), "IH5");
                        } catch (JSONException e) {
                            ErrorLogger.log(e, new StringBuilder("parseInterceptProtocol JSONException: "), "IH5");
                        }
                    }
                }
                router.handle(map);
            }
            cTIWebActivity.d.rules = cTIWebActivity.b.rules;
        }
        jsResult.cancel();
        return true;
    }

    @Override
    public final void onProgressChanged(WebView webView, int i) {
        super.onProgressChanged(webView, i);
        MWebView mWebView = this.webView;
        ActivityCallback activityCallback = mWebView.c;
        if (mWebView.g && i == 100) {
            EventTracker.stop("page_load");
            EventTracker.stop("webview_load");
            long a = EventTracker.elapsed("webview_load");
            long a2 = EventTracker.elapsed("process_load");
            long a3 = EventTracker.elapsed("page_load");
            long a4 = EventTracker.elapsed("webview_dom_load");
            int i2 = mWebView.h;
            Analytics.instance.report("sdk.webview.end", "time=" + a + "&processtime=" + a2 + "&pagetime=" + a3 + "&isvisable=" + a4 + "&isCache=" + i2);
            TaskExecutor taskExecutor = TaskExecutor.instance;
            taskExecutor.execute(new PageLoadTask(mWebView, 3));
            mWebView.g = false;
        }
        if (activityCallback != null) {
            WebActivityHolder webActivityHolder = (WebActivityHolder) activityCallback;
            Log.d("CTIWebActivity", "progress: " + i);
            CTIWebActivity cTIWebActivity = webActivityHolder.activity;
            if (i == 100) {
                cTIWebActivity.k.setVisibility(8);
            } else {
                cTIWebActivity.k.setVisibility(0);
                cTIWebActivity.k.setProgress(i);
            }
        }
    }
}
