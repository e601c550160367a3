/*
 * Runs a script in the bridge's WebView when posted and sends its result to JsResultCallback in
 * mode 1.
 */
package app.webbridge;

/**
 * 执行 JavaScript 脚本
 */
public final class ScriptRunnable implements Runnable {
    public final String script;
    public final boolean reportResult;
    public final JsBridge bridge;

    public ScriptRunnable(JsBridge bridge, String script) {
        this.bridge = bridge;
        this.script = script;
        this.reportResult = true;
    }

    @Override
    public void run() {
        // 执行JavaScript代码并检查结果
        this.bridge.webView.evaluateJavascript(this.script, new JsResultCallback(this, 1));
    }
}
