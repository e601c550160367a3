package intercept;

import app.webbridge.JsBridge;
import app.webbridge.JsResultCallback;

/**
 * Kind 1 (the only one): runs the page's callback script on the web view's thread.
 */
public final class JsCallbackTask implements Runnable {
    public final JsBridge bridge;
    public final String script;
    public final String result;
    public final int kind;

    public JsCallbackTask(JsBridge bridge, String script, String result, int kind) {
        this.bridge = bridge;
        this.script = script;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        bridge.webView.evaluateJavascript(script, new JsResultCallback(this, 2));
    }
}
