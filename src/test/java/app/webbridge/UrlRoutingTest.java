/*
 * Tests how MWebViewClient handles each navigation: app schemes launch a VIEW intent, the
 * bridge-loaded URL injects the JS bridge script, pay result URLs finish the screen on one
 * channel, and intercept rules of type referrer, custom, scheme and intent rewrite the load or
 * redirect it to an app. Each test opens a screen through PayScreenTest's helpers, calls
 * shouldOverrideUrlLoading or shouldInterceptRequest directly, and then reads the started intent,
 * the last loaded URL and its extra headers from Robolectric shadows. Depending on the channel and
 * on whether interception is on, the Referer header comes from a rule target, a cached referer,
 * the current page URL, the previous load or a referer query parameter.
 */
package app.webbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.centauri.oversea.business.h5.CTIWebActivity;
import com.centauri.oversea.business.h5.webview.MWebView;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MWebViewClient's URL routing, the Referer cache and the bridge injection. */
@RunWith(RobolectricTestRunner.class)
public class UrlRoutingTest {
    private CTIWebActivity activity;
    private MWebView web;
    private MWebViewClient client;

    /**
     * A minimal main-frame GET request; headers may be null, as in the bridge test.
     */
    static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Adds the rule to the live list on the screen's interceptor, so the client under test sees it
     * without the screen being reopened.
     */
    static void rule(CTIWebActivity activity, String pattern, String target, String type) {
        InterceptRule rule = new InterceptRule();
        rule.pattern = pattern;
        rule.target = target;
        rule.type = type;
        activity.urlInterceptor.rules.add(rule);
    }

    @Before
    public void setUp() {
        activity = PayScreenTest.open();
        web = PayScreenTest.webOf(activity);
        client = (MWebViewClient) shadowOf(web).getWebViewClient();
    }

    /**
     * Pops the next started intent; each call consumes one, and it returns null when nothing was
     * started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The headers passed with the most recent loadUrl call; null or empty when that load had none.
     */
    private Map<String, String> headers() {
        return shadowOf(web).getLastAdditionalHttpHeaders();
    }

    @Test
    public void externalAppSchemeLaunchesView() {
        // True tells the web view not to load the URL itself; the app link goes out unchanged as
        // the data of a new-task VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/pay?x=1"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://dl/pay?x=1", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bridgeUrlInjectsTheBridgeScript() {
        // Both entry points inject the script: the request path returns null, so the web view
        // still fetches the resource, and the override path is checked after an unrelated script,
        // so the second startsWith proves a fresh injection.
        assertNull(client.shouldInterceptRequest(web, request("https://__bridge_loaded__/", null)));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("if (!window.WebViewJavascriptBridge)"));
        web.evaluateJavascript("other", null);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://__bridge_loaded__/"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("if (!window.WebViewJavascriptBridge)"));
    }

    @Test
    public void payResultUrlsEndTheScreenOnlyOnOsMp() {
        // On the os_mp channel, a success URL sets RESULT_OK, a cancel URL sets RESULT_CANCELED,
        // and both finish the screen.
        CTIWebActivity success = PayScreenTest.open(PayScreenTest.intent().putExtra("payChannel", "os_mp"));
        MWebView successWeb = PayScreenTest.webOf(success);
        shadowOf(successWeb).getWebViewClient().shouldOverrideUrlLoading(successWeb, "centauri://sdk.os_mp.result.success");
        assertTrue(success.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());

        CTIWebActivity other = PayScreenTest.open(PayScreenTest.intent().putExtra("payChannel", "os_mp"));
        MWebView otherWeb = PayScreenTest.webOf(other);
        shadowOf(otherWeb).getWebViewClient().shouldOverrideUrlLoading(otherWeb, "centauri://sdk.os_mp.result.cancel");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());

        // On another channel the same URL is not a pay result; it falls through to the app-scheme
        // path and starts a VIEW intent.
        CTIWebActivity third = PayScreenTest.open(PayScreenTest.intent().putExtra("payChannel", "h5_mall"));
        MWebView thirdWeb = PayScreenTest.webOf(third);
        shadowOf(thirdWeb).getWebViewClient().shouldOverrideUrlLoading(thirdWeb, "centauri://sdk.os_mp.result.success");
        assertFalse(third.isFinishing());
        assertEquals("centauri://sdk.os_mp.result.success", shadowOf(third).getNextStartedActivity().getDataString());
    }

    @Test
    public void referrerAndCustomRulesRewriteTheLoad() {
        // Patterns are regular expressions matched against the whole URL; {env} in a target is
        // replaced by the intent's env extra.
        rule(activity, "https://pay\\.test/a.*", "https://{env}/r", "referrer");
        rule(activity, "https://pay\\.test/c.*", "https://{env}/c", "custom");
        assertTrue(client.shouldOverrideUrlLoading(web, "https://pay.test/a?x=1"));
        assertEquals("https://pay.test/a?x=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://env.test/r?x=1", headers().get("Referer"));
        // The web view's client is a WrappedWebViewClient whose delegate is the client under test;
        // the last assertSame shows that later loads do not replace the wrapper.
        WebViewClient wrapper = shadowOf(web).getWebViewClient();
        assertSame(client, ((WrappedWebViewClient) wrapper).delegate);

        client.shouldOverrideUrlLoading(web, "https://pay.test/c?y=2");
        assertEquals("https://env.test/c?y=2", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "https://other.test/");
        assertEquals("https://other.test/", shadowOf(web).getLastLoadedUrl());
        assertSame(wrapper, shadowOf(web).getWebViewClient());
    }

    @Test
    public void schemeAndIntentRulesLaunchAppsOrSayNotInstalled() throws Exception {
        // Both targets are empty, so the URL alone decides what is launched.
        rule(activity, "foo:.*", "", "scheme");
        rule(activity, "intent:.*", "", "intent");
        assertTrue(client.shouldOverrideUrlLoading(web, "foo://open"));
        assertEquals("foo://open", started().getDataString());

        String url = "intent://pay#Intent;scheme=bar;action=android.intent.action.VIEW;end";
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        assertNull(started());
        assertEquals(activity.getString(game.sdk.R.string.unipay_error_not_installed), ShadowToast.getTextOfLatestToast());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "bar.app";
        info.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME), info);
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        assertEquals("bar://pay", started().getDataString());
    }

    @Test
    public void payChannelsLoadWithTheFirstRefererFound() {
        // On each of the three pay channels, a cached referer is used first and becomes the
        // Referer of the next load.
        for (String channel : new String[]{"os_mp", "os_midaspay", "h5_mall"}) {
            CTIWebActivity screen = PayScreenTest.open(PayScreenTest.intent().putExtra("payChannel", channel));
            MWebView channelWeb = PayScreenTest.webOf(screen);
            WebViewClient channelClient = shadowOf(channelWeb).getWebViewClient();
            screen.urlInterceptor.cachedReferer = "https://wx.tenpay.com/c";
            channelClient.shouldOverrideUrlLoading(channelWeb, "https://pay.test/1");
            assertEquals(channel, "https://wx.tenpay.com/c", shadowOf(channelWeb).getLastAdditionalHttpHeaders().get("Referer"));
        }

        web = PayScreenTest.webOf(PayScreenTest.open(PayScreenTest.intent().putExtra("payChannel", "os_midaspay")));
        client = (MWebViewClient) shadowOf(web).getWebViewClient();
        web.currentPageUrl = "https://pay.test/current";
        client.shouldOverrideUrlLoading(web, "https://pay.test/2");
        assertEquals("https://pay.test/current", headers().get("Referer"));

        web.currentPageUrl = null;
        client.shouldOverrideUrlLoading(web, "https://pay.test/3");
        assertEquals("https://pay.test/2", headers().get("Referer"));

        // A channel outside the three loads the URL with no Referer header.
        web = PayScreenTest.webOf(PayScreenTest.open(PayScreenTest.intent().putExtra("payChannel", "other")));
        client = (MWebViewClient) shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "https://pay.test/4");
        assertEquals("https://pay.test/4", shadowOf(web).getLastLoadedUrl());
        assertTrue(headers() == null || headers().isEmpty());
    }

    @Test
    public void wrappedClientCachesOnlyTenpayReferers() {
        // With no delegate, the wrapper reads each request's Referer and caches only the second
        // one; the first, with an extra leading host label, is rejected, so the check is stricter
        // than a suffix match on the host.
        WrappedWebViewClient wrapped = new WrappedWebViewClient(activity.urlInterceptor);
        wrapped.shouldInterceptRequest(web, request("https://pay.test/", Map.of("Referer", "https://a.wx.tenpay.com/p")));
        assertNull(activity.urlInterceptor.cachedReferer);
        wrapped.shouldInterceptRequest(web, request("https://pay.test/", Map.of("Referer", "https://wx.tenpay.com/p")));
        assertEquals("https://wx.tenpay.com/p", activity.urlInterceptor.cachedReferer);

        activity.urlInterceptor.cachedReferer = null;
        // When a delegate is given, its response is returned and the Referer is not cached, so
        // caching happens only on the wrapper's own path.
        WebResourceResponse answer = new WebResourceResponse("text/plain", "UTF-8", null);
        WrappedWebViewClient withDelegate = new WrappedWebViewClient(activity.urlInterceptor, new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return answer;
            }
        });
        assertSame(answer, withDelegate.shouldInterceptRequest(web,
                request("https://pay.test/", Map.of("Referer", "https://wx.tenpay.com/p"))));
        assertNull(activity.urlInterceptor.cachedReferer);
    }

    @Test
    public void withoutInterceptionRefererQueryIsSentElsePlainLoad() {
        // With interceptEnabled false, a referer query parameter becomes the Referer header while
        // the URL itself loads unchanged.
        web = PayScreenTest.webOf(PayScreenTest.open(PayScreenTest.intent().putExtra("interceptEnabled", false)));
        client = (MWebViewClient) shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/p?referer=https://merchant.example/cart&x=1"));
        assertEquals("https://shop.example/p?referer=https://merchant.example/cart&x=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://merchant.example/cart", headers().get("Referer"));
        // An empty referer parameter still sends a Referer header, an empty one, and a URL without
        // the parameter loads with no headers.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/p?x=1&referer="));
        assertEquals("", headers().get("Referer"));
        client.shouldOverrideUrlLoading(web, "https://pay.test/q");
        assertEquals("https://pay.test/q", shadowOf(web).getLastLoadedUrl());
        assertTrue(headers() == null || headers().isEmpty());
    }
}
