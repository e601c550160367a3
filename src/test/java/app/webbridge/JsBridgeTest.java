/*
 * Robolectric tests of JsBridge.postMessage on an opened pay screen and of JsResultCallback's
 * logging. The page's answer is read from the last script the web view evaluated. close, and
 * jsCallNative with a close content, answer success and finish the screen only after a delay.
 * openURLInAndroidBrower starts a browser for https but not for ftp. Unknown actions and bad JSON
 * only log. Each callback result becomes an info, warn or error line under MJsBridge.
 */
package app.webbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.centauri.oversea.business.h5.CTIWebActivity;
import com.centauri.oversea.business.h5.webview.MWebView;
import intercept.JsCallbackTask;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** JS → native messages and the evaluateJavascript result callbacks. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private CTIWebActivity activity;
    private MWebView web;
    private JsBridge bridge;

    @Before
    public void setUp() {
        activity = PayScreenTest.open();
        web = PayScreenTest.webOf(activity);
        bridge = web.jsBridge;
    }

    /** The result the page's callback was last called with. */
    private String answered() {
        // Runs pending main-looper tasks first, so the posted answer script has reached the web
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        int at = script.indexOf("callback('");
        // 10 is the length of "callback('", so the substring is the quoted argument up to the next
        // single quote; "...callback('success')" gives success.
        return script.substring(at + 10, script.indexOf('\'', at + 10));
    }

    private List<String> logs(int level) {
        // Keeps only the MJsBridge messages logged at the given priority, such as Log.WARN.
        return ShadowLog.getLogsForTag("MJsBridge").stream().filter(l -> l.type == level).map(l -> l.msg).toList();
    }

    @Test
    public void closeAnswersSuccessThenFinishes() {
        bridge.postMessage("{\"action\":\"close\"}");
        assertEquals("success", answered());
        // The answer comes first; finishing waits on a delayed main-thread task that has run once
        // 200 ms of looper time has passed.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsCallNativeClosesOrAnswersFail() {
        // An empty string, an action other than close, and a string that isn't valid JSON each
        // answer fail.
        for (String content : new String[]{"\"\"", "{\"action\":\"pay\"}", "\"{bad\""}) {
            // Evaluating a dummy script replaces the last evaluated one, so an answer can't carry
            // over from the previous pass.
            web.evaluateJavascript("none", null);
            bridge.postMessage("{\"action\":\"jsCallNative\",\"content\":" + content + "}");
            assertEquals(content, "fail", answered());
        }
        bridge.postMessage("{\"action\":\"jsCallNative\",\"content\":{\"action\":\"close\"}}");
        assertEquals("success", answered());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openUrlInBrowserOnlyForWebSchemes() {
        bridge.postMessage("{\"action\":\"openURLInAndroidBrower\",\"content\":\"https://shop.test/\"}");
        assertEquals("success", answered());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The browser intent carries the BROWSABLE category and the NEW_TASK flag, which lets it
        // start outside the current task.
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://shop.test/", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The ftp scheme is refused: the answer is fail and no activity starts.
        bridge.postMessage("{\"action\":\"openURLInAndroidBrower\",\"content\":\"ftp://shop.test/\"}");
        assertEquals("fail", answered());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownActionsAndBadJsonAreOnlyLogged() {
        bridge.postMessage("{\"action\":\"dance\"}");
        bridge.postMessage("{oops");
        shadowOf(Looper.getMainLooper()).idle();
        // Still null, so neither message led to any script being evaluated.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(logs(android.util.Log.WARN).get(0).startsWith("Unknown action: [dance]"));
        assertTrue(logs(android.util.Log.ERROR).get(0).startsWith("Failed to parse message: {oops"));
    }

    @Test
    public void resultCallbacksLogWhatThePageReturned() {
        // The kind-0 callback given null logs a warning and evaluates the bridge's initialization
        // callback script.
        new JsResultCallback(bridge, 0).onReceiveValue(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("window.WebViewJavascriptBridge.callback(window.WebViewJavascriptBridge)"));
        ScriptRunnable runnable = new ScriptRunnable(bridge, "s");
        new JsResultCallback(runnable, 1).onReceiveValue("x");
        new JsResultCallback(runnable, 1).onReceiveValue("null");
        JsResultCallback traditional = new JsResultCallback(new JsCallbackTask(bridge, "s", "ok", 1), 2);
        // Kind-2 logs quote the task's own result "ok", not the returned value; the quoted "error:
        // boom" appears without its JSON quotes.
        for (String result : new String[]{"\"success\"", "callback_not_found", "bridge_not_found", "\"error: boom\"", null}) {
            traditional.onReceiveValue(result);
        }
        // Each expected list is in logging order across every callback above, split by level.
        assertEquals(List.of("runInitializationCallback called with success: true", "Bridge initialized successfully",
                "Bridge initialization callback executed successfully, success: true",
                "Traditional callback executed successfully with result: ok"), logs(android.util.Log.INFO));
        assertEquals(List.of("Bridge initialization callback returned null",
                "Callback not found - frontend did not provide callback. Result: ok",
                "evaluateJavascript returned null - check browser console for details"), logs(android.util.Log.WARN));
        assertEquals(List.of("WebViewJavascriptBridge not found! Bridge may not be initialized.",
                "Traditional callback execution error: error: boom, result: ok"), logs(android.util.Log.ERROR));
    }
}
