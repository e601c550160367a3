/*
 * Robolectric tests that build a real CTIWebActivity from an intent, take its MWebView out of the
 * view tree and call the web view's chrome and view clients by hand. They check the screen's
 * reaction to each call: the first page load and the bridge registration, the progress bar, a
 * single first-load analytics report, the intercept rules carried by a JS alert, and the finish,
 * error and SSL callbacks. UrlRoutingTest reuses the static helpers, so a change to intent(),
 * open() or webOf() changes both suites.
 */
package app.webbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import com.centauri.oversea.business.h5.CTIWebActivity;
import com.centauri.oversea.business.h5.webview.MWebView;
import common.EventTracker;
import executor.TaskExecutor;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The pay screen: opening, progress, first-load report, the JS alert protocol, page lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PayScreenTest {
    private CTIWebActivity activity;
    private MWebView web;
    private WebChromeClient chrome;

    /**
     * Assumes the web view is the second child of the progress bar's parent; if the layout
     * reorders those children, the cast fails in every test of both suites.
     */
    static MWebView webOf(CTIWebActivity activity) {
        return (MWebView) ((ViewGroup) activity.progressBar.getParent()).getChildAt(1);
    }

    /**
     * Every screen in both suites starts from this intent, with tests adding channel or flag
     * extras on top; env.test is the value that rewritten URLs expect in place of {env}.
     */
    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), CTIWebActivity.class)
                .putExtra("url", "https://pay.test/p").putExtra("env", "env.test");
    }

    static CTIWebActivity open(Intent intent) {
        // setup() drives the activity through create, start and resume, so the intent's URL has
        // already been loaded when the test reads the web view.
        return Robolectric.buildActivity(CTIWebActivity.class, intent).setup().get();
    }

    static CTIWebActivity open() {
        return open(intent());
    }

    /**
     * Reports are read back as log lines under the Analytics tag, so assertions on them depend on
     * log order within one test.
     */
    static List<String> analytics() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).toList();
    }

    @Before
    public void setUp() {
        activity = open();
        web = webOf(activity);
        chrome = shadowOf(web).getWebChromeClient();
    }

    @Test
    public void screenOpensTheIntentsPage() {
        assertEquals("https://pay.test/p", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidBridge") instanceof JsBridge);
        assertTrue(shadowOf(web).getWebViewClient() instanceof MWebViewClient);
        assertTrue(chrome instanceof MWebChromeClient);
        // The first line logged under the MWebView tag is the result of the cookie check.
        assertEquals("getCookie : false", ShadowLog.getLogsForTag("MWebView").get(0).msg);
    }

    @Test
    public void progressBarFollowsProgressAndFirstLoadIsReportedOnce() throws Exception {
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        // The sleep puts a few milliseconds between the two progress calls, so the reported time
        // matches [1-9]\d* and is not zero.
        Thread.sleep(5);
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(web.firstLoadPending);
        // firstLoadPending is already cleared, so this second 100 must not produce another report.
        chrome.onProgressChanged(web, 100);
        // Queues a latch task on TaskExecutor and waits up to five seconds for it, so the report
        // tasks submitted earlier have had their turn before the log is read.
        CountDownLatch drained = new CountDownLatch(1);
        TaskExecutor.instance.execute(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        List<String> reports = analytics();
        // Exactly two lines are expected: the end event with a positive time and isCache=0, then a
        // flush of one event; a duplicate report would make the count three.
        assertEquals(2, reports.size());
        assertTrue(reports.get(0), reports.get(0).matches("sdk\\.webview\\.end\\|time=[1-9]\\d*&.*&isCache=0"));
        assertEquals("flush 1", reports.get(1));
    }

    @Test
    public void alertProtocolParsesRulesIntoRouterAndInterceptor() throws Exception {
        String rules = "[{\"rule\":\"x.*\",\"url\":\"https://{env}/r\",\"type\":\"referrer\"}]";
        JsResult result = new JsResult(null);
        assertTrue(chrome.onJsAlert(web, "u", "oversea://jsbridge?from=&action=response&intercept="
                + URLEncoder.encode(rules, "UTF-8"), result));
        // The alert is consumed: onJsAlert returns true and cancels the JsResult, so no dialog is
        // left waiting.
        assertTrue(shadowOf(result).wasCancelled());
        assertEquals(1, activity.router.rules.size());
        // The router and the interceptor hold the same list instance, so a rule added through
        // either one is seen by both.
        assertSame(activity.router.rules, activity.urlInterceptor.rules);
        InterceptRule rule = activity.urlInterceptor.rules.get(0);
        assertEquals("x.*", rule.pattern);
        assertEquals("https://{env}/r", rule.target);
        assertEquals("referrer", rule.type);

        // Bad rules are logged and add nothing; other alerts are only dismissed.
        chrome.onJsAlert(web, "u", "oversea://jsbridge?action=response&intercept=%5Bx", new JsResult(null));
        // The malformed JSON is logged under IH5, and the size check at the end shows that the
        // rule parsed earlier stays in place.
        assertTrue(ShadowLog.getLogsForTag("IH5").stream().anyMatch(l -> l.msg.startsWith("parseInterceptProtocol JSONException")));
        JsResult plain = new JsResult(null);
        assertTrue(chrome.onJsAlert(web, "u", "hello", plain));
        assertTrue(shadowOf(plain).wasCancelled());
        assertEquals(1, activity.router.rules.size());
    }

    @Test
    public void pageLifecycleIsReportedToTheScreen() throws Exception {
        // Without the reportEnabled extra: no reports.
        MWebViewClient client = (MWebViewClient) shadowOf(web).getWebViewClient();
        // Without the reportEnabled extra, the finish and error callbacks log no analytics.
        client.onPageFinished(web, "https://pay.test/done");
        client.onReceivedError(web, -2, "net down", "https://pay.test/x");
        assertTrue(analytics().isEmpty());

        // A second screen is opened with reportEnabled, and the rest of the test uses its web
        // view.
        web = webOf(open(intent().putExtra("reportEnabled", true)));
        client = (MWebViewClient) shadowOf(web).getWebViewClient();
        client.onPageCommitVisible(web, "https://pay.test/p");
        // onPageCommitVisible starts the webview_dom_load timer; the sleep makes its elapsed time
        // greater than zero.
        Thread.sleep(5);
        assertTrue(EventTracker.elapsed("webview_dom_load") > 0);

        client.onPageFinished(web, "https://pay.test/done");
        // The finished URL becomes the web view's current page, which routing later uses as a
        // Referer source.
        assertEquals("https://pay.test/done", web.currentPageUrl);
        client.onReceivedError(web, -2, "net down", "https://pay.test/x");
        // The error description is shown to the user as a toast.
        assertEquals("net down", ShadowToast.getTextOfLatestToast());
        assertTrue(analytics().containsAll(List.of("sdk.webview.onfinish|", "sdk.webview.err|")));

        boolean[] cancelled = {false};
        // The SSL error does not proceed: the handler is cancelled and a fixed message is toasted.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://pay.test/x"));
        assertTrue(cancelled[0]);
        assertEquals("request error,https ssl error.", ShadowToast.getTextOfLatestToast());
    }
}
