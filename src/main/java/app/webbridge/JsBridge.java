/*
 * Receives messages from the page's JavaScript through postMessage and parses them as JSON with
 * action and content fields. Each message is routed to closing the page, opening a web URL
 * externally, or a nested jsCallNative command. Each handled outcome is reported to the page by
 * runTraditionalCallback. That method builds a script that invokes and then clears the page's
 * bridge callback, and posts it to the WebView's thread through JsCallbackTask. Closing reports
 * success first and schedules the finish 200 ms later.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import intercept.JsCallbackTask;
import log.AppLogger;
import org.json.JSONException;
import org.json.JSONObject;
import ui.CloseRunnable;

/**
 * JSBridge
 */
public final class JsBridge {
    public final Context context;
    public final WebView webView;

    public JsBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Annotated for JavaScript, so it runs on the WebView's interface thread rather than the UI
     * thread; work that touches the WebView is posted instead of run here.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        AppLogger.info("MJsBridge", "Received message from JS: " + message);
        try {
            JSONObject json = new JSONObject(message);
            String action = json.optString("action");
            // optString returns an empty string for a missing key, so a message without an action
            // falls into the unknown-action branch and sends no callback.
            String content = json.optString("content");

            AppLogger.info("MJsBridge", "Parsed - action: [" + action + "], content: [" + content + "]");

            if ("jsCallNative".equals(action)) {
                AppLogger.info("MJsBridge", "Matched action: jsCallNative");
                handleJsCallNative(content);
            } else if ("close".equals(action)) {
                AppLogger.info("MJsBridge", "Matched action: close");
                handleClose();
            } else if ("openURLInAndroidBrower".equals(action)) {
                AppLogger.info("MJsBridge", "Matched action: openURLInAndroidBrower");
                openUrlInBrowser(content);
            } else {
                AppLogger.warn("MJsBridge", "Unknown action: [" + action + "], message: " + message);
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged here; unlike handleJsCallNative, no fail callback is
            // sent to the page.
            AppLogger.errorWithArgs("MJsBridge", "Failed to parse message: " + message, e);
        }
    }

    public final void handleJsCallNative(String content) {
        AppLogger.info("MJsBridge", "handleJsCallNative: content = " + content);
        try {
            if (content == null || content.isEmpty()) {
                AppLogger.warn("MJsBridge", "handleJsCallNative: content is null or empty");
                // 通知 JS 回调失败
                runTraditionalCallback("fail");
                return;
            }
            // content is itself a JSON string, for example {"action":"close"}. Only close is
            // supported, and every other path reports fail.
            JSONObject contentJson = new JSONObject(content);
            String actualAction = contentJson.optString("action");

            AppLogger.info("MJsBridge", "jsCallNative - actualAction: " + actualAction);

            if ("close".equals(actualAction)) {
                handleClose();
            } else {
                AppLogger.warn("MJsBridge", "Unknown jsCallNative action: " + actualAction);
                // 通知 JS 回调失败
                runTraditionalCallback("fail");
            }
        } catch (JSONException e) {
            AppLogger.errorWithArgs("MJsBridge", "Failed to parse jsCallNative content: " + content, e);
            // 通知 JS 回调失败
            runTraditionalCallback("fail");
        }
    }

    public final void handleClose() {
        AppLogger.info("MJsBridge", "handleClose called - starting close process");

        AppLogger.info("MJsBridge", "handleClose: calling runTraditionalCallback with success");
        runTraditionalCallback("success");

        AppLogger.info("MJsBridge", "handleClose: scheduling Activity finish in 200ms");
        // The close is posted after the success callback was posted, so it runs on the WebView's
        // thread later than that callback.
        webView.postDelayed(new CloseRunnable(this, 1), 200);
    }

    /**
     * 在浏览器中打开网页
     */
    public final void openUrlInBrowser(String url) {
        AppLogger.info("MJsBridge", url + " open in browser");
        if (url != null && !url.isEmpty()) {
            try {
                Uri uri = Uri.parse(url);
                // Only http and https URLs leave the app; any other scheme, or a URL with no
                // scheme, reports fail.
                if (!isWebScheme(uri)) {
                    AppLogger.error("MJsBridge", "Failed to open url in browser, unsupported scheme, URL: " + url);
                    runTraditionalCallback("fail");
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(uri);
                // NEW_TASK allows the start from whatever context the WebView holds, including a
                // context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.getContext().startActivity(intent);
                runTraditionalCallback("success");
            } catch (Exception e) {
                // Any exception, such as no app being able to handle the intent, reports fail
                // instead of propagating.
                AppLogger.error("MJsBridge", "Failed to open url in browser, URL: " + url + ", error: " + e.getMessage());
                runTraditionalCallback("fail");
            }
        } else {
            AppLogger.error("MJsBridge", "Failed to open url in browser, URL is empty");
            runTraditionalCallback("fail");
        }
    }

    private static boolean isWebScheme(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * 执行 JavaScript 中的回调函数
     */
    public final void runTraditionalCallback(String result) {
        AppLogger.info("MJsBridge", "runTraditionalCallback called with result: ".concat(result));
        // Backslashes are escaped first, then quotes and line breaks, so the result stays valid
        // inside the single-quoted JS literals below; for example, it's becomes it\'s.
        String escapedResult = result.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");

        // The script returns a status string (success, error: plus a message, callback_not_found
        // or bridge_not_found) that JsResultCallback classifies. Clearing the callback after a
        // successful call means a later report finds no callback.
        String script = "(function() {" +
                "  console.log('runTraditionalCallback: checking bridge...');" +
                "  if (!window.WebViewJavascriptBridge) {" +
                "    console.warn('WebViewJavascriptBridge not found');" +
                "    return 'bridge_not_found';" +
                "  }" +
                "  console.log('WebViewJavascriptBridge found, callback type: ' + typeof window.WebViewJavascriptBridge.callback);" +
                "  if (window.WebViewJavascriptBridge.callback) {" +
                "    try {" +
                "      console.log('Calling callback with result: " + escapedResult + "');" +
                "      window.WebViewJavascriptBridge.callback('" + escapedResult + "');" +
                "      window.WebViewJavascriptBridge.callback = null;" +
                "      console.log('Callback executed successfully');" +
                "      return 'success';" +
                "    } catch (e) {" +
                "      console.error('Traditional callback error:', e);" +
                "      return 'error: ' + e.message;" +
                "    }" +
                "  } else {" +
                "    console.warn('Callback not found - no callback was provided by frontend');" +
                "    return 'callback_not_found';" +
                "  }" +
                "})()";

        // The task is posted to the WebView's thread, because calls here may arrive from the
        // JavaScript interface thread.
        webView.post(new JsCallbackTask(this, script, result, 1));
    }
}
