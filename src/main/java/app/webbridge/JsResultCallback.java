/*
 * Handles evaluateJavascript results for the bridge scripts; mode decides how target is read. Mode
 * 0 treats target as a JsBridge and posts a ScriptRunnable that runs the page's bridge init
 * callback. Mode 1 treats it as that ScriptRunnable and logs whether the init script returned a
 * value. Any other mode treats it as a JsCallbackTask and classifies the status string returned by
 * the script built in runTraditionalCallback.
 */
package app.webbridge;

import android.webkit.ValueCallback;

import intercept.JsCallbackTask;
import log.AppLogger;

/**
 * evaluateJavascript 的结果回调
 */
public final class JsResultCallback implements ValueCallback<String> {

    private final Object target;
    private final int mode; // 0 = JsBridge, 1 = ScriptRunnable, 其他 = JsCallbackTask

    public JsResultCallback(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onReceiveValue(String result) {
        handleResult(result);
    }

    public final void handleResult(String result) {
        switch (mode) {
            // Mode 0 ignores result and only starts the init step, whose own result comes back
            // through mode 1.
            case 0:
                // runInitializationCallback：执行前端注册的桥初始化回调
                JsBridge bridge = (JsBridge) target;
                AppLogger.info("MJsBridge", "runInitializationCallback called with success: true");
                ScriptRunnable initRunnable = new ScriptRunnable(bridge,
                        "if (window.WebViewJavascriptBridge && window.WebViewJavascriptBridge.callback) {" +
                        "  try {" +
                        "    window.WebViewJavascriptBridge.callback(window.WebViewJavascriptBridge);" +
                        "    window.WebViewJavascriptBridge.callback = null;" +
                        "  } catch (e) {" +
                        "    console.error('Bridge init callback error:', e);" +
                        "  }" +
                        "}");
                bridge.webView.post(initRunnable);
                AppLogger.info("MJsBridge", "Bridge initialized successfully");
                break;
            case 1:
                // 桥初始化回调脚本的执行结果
                if (result != null && !result.equals("null")) {
                    // Both a null reference and the text null count as no value.
                    AppLogger.info("MJsBridge", "Bridge initialization callback executed successfully, success: " + ((ScriptRunnable) target).reportResult);
                } else {
                    AppLogger.warn("MJsBridge", "Bridge initialization callback returned null");
                }
                break;
            default:
                // JsBridge.runTraditionalCallback 中的结果处理
                if (result != null && !result.equals("null")) {
                    // Results arrive JSON-encoded, so a returned JS string is wrapped in double
                    // quotes; for example "success" becomes success after stripping.
                    String actualResult = result;
                    if (actualResult.startsWith("\"") && actualResult.endsWith("\"")) {
                        // 去除 JavaScript 字符串的引号
                        actualResult = actualResult.substring(1, actualResult.length() - 1);
                    }

                    // The statuses match those returned by the runTraditionalCallback script.
                    // error: is matched by prefix because the JS error message follows it.
                    if ("success".equals(actualResult)) {
                        AppLogger.info("MJsBridge", "Traditional callback executed successfully with result: " +
                                ((JsCallbackTask) target).result);
                    } else if (actualResult.startsWith("error:")) {
                        AppLogger.error("MJsBridge", "Traditional callback execution error: " +
                                actualResult + ", result: " + ((JsCallbackTask) target).result);
                    } else if ("callback_not_found".equals(actualResult)) {
                        AppLogger.warn("MJsBridge", "Callback not found - frontend did not provide callback. Result: " +
                                ((JsCallbackTask) target).result);
                    } else if ("bridge_not_found".equals(actualResult)) {
                        AppLogger.error("MJsBridge", "WebViewJavascriptBridge not found! Bridge may not be initialized.");
                    } else {
                        // Any unrecognized status is logged together with the result that was
                        // sent.
                        AppLogger.info("MJsBridge", "Traditional callback result: " +
                                actualResult + ", result: " + ((JsCallbackTask) target).result);
                    }
                } else {
                    // When no value comes back, the script's own console messages are the only
                    // record of what happened.
                    AppLogger.warn("MJsBridge", "evaluateJavascript returned null - " +
                            "check browser console for details");
                }
                break;
        }
    }
}
