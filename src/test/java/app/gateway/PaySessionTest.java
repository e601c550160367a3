/*
 * Robolectric tests of PaySession.dispatch against a local PayServer. The server listens at the
 * app's pay_server_url and records each request as path|merchant|order|key. The tests cover the
 * key refresh after a keyless order, the offline gate, a stopped server, the key-change check on
 * other response bodies, and DefaultHandler's forwarding.
 */
package app.gateway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import intercept.InterceptResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import payserver.PayServer;
import request.InterceptConfig;

@RunWith(RobolectricTestRunner.class)
public class PaySessionTest {
    private Application app;
    private PayServer server;
    private final PaySession session = new PaySession();
    private final Page page = new Page();

    /** The page a caller of PaySession hands in. */
    static class Page implements InterceptConfig {
        final List<String> events = new ArrayList<>();

        public String getOrderId() { return "o1"; }
        public String getMerchantId() { return "m1"; }
        /**
         * Records order and sub, and whether the listener passed back is this same page.
         */
        public void onEvent(int order, int sub, PageListener p) { events.add(order + "," + sub + "," + (p == this)); }
        public void onCancel() { events.add("cancel"); }
        public void reset() { events.add("reset"); }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Because the server uses the same resource string the session posts to, every request
        // from dispatch reaches it.
        server = new PayServer(app.getString(game.sdk.R.string.pay_server_url));
        session.context = app;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs one dispatch and waits for it. The chain's load pool has a single thread that runs
     * tasks in order, so waiting on an empty task submitted afterwards ensures the dispatch work
     * is done before result is read.
     */
    private PayResult dispatch() throws Exception {
        PayResult result = new PayResult();
        session.dispatch(page, result);
        ((ExecutorService) session.chain.loadTask.pool).submit(() -> { }).get();
        return result;
    }

    @Test
    public void firstOrderGetsAKeyAndEveryOrderCarriesIt() throws Exception {
        PayResult result = dispatch();
        assertSame(page, result.config);
        JSONObject order = new JSONObject(result.response.body).getJSONObject("order");
        assertEquals("unpaid", order.getString("status"));
        assertEquals("o1", order.getString("order_id"));
        assertFalse(result.response.failed);
        // The order without a key gets ret 1094: the key is refreshed, the page reset, the order resent.
        String key = session.executor.key;
        // The key is whatever the server's /key call returned.
        assertNotNull(key);
        // The first /order goes out with an empty key, then /key without a key, then /order again
        // with the new key; the page is reset once, between the two orders.
        assertEquals(Arrays.asList("/order|m1|o1|", "/key|m1|o1|", "/order|m1|o1|" + key), server.requests);
        assertEquals(Arrays.asList("reset"), page.events);
        // The first KeyExecutor log line is the refresh message, which carries the merchant and
        // order ids.
        assertEquals("refresh|m1|o1", ShadowLog.getLogsForTag("KeyExecutor").get(0).msg);

        // Clearing the log shows that the second dispatch sends the held key on its first try,
        // with no new refresh.
        server.requests.clear();
        assertEquals("unpaid", new JSONObject(dispatch().response.body).getJSONObject("order").getString("status"));
        assertEquals(Arrays.asList("/order|m1|o1|" + key), server.requests);
    }

    @Test
    public void offlineGateFailsWith20006UnlessThereIsNoContextAndServerDownFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the session treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        InterceptResponse response = dispatch().response;
        assertTrue(response.failed);
        // The offline failure code comes back before any request reaches the server.
        assertEquals(20006, response.code);
        assertTrue(server.requests.isEmpty());

        // With no context the offline gate is not applied. The session still has no key, so the
        // full three-request exchange runs.
        session.context = null;
        assertFalse(dispatch().response.failed);
        assertEquals(3, server.requests.size());

        // With the server down the connection fails, giving a failed response with code -1.
        server.stop();
        response = dispatch().response;
        assertTrue(response.failed);
        assertEquals(-1, response.code);
    }

    @Test
    public void otherResponsesPassUnchanged() {
        // Bodies without a key-change ret (ret 0, no order object, or text that isn't JSON) come
        // back as the very same response object.
        KeyChangeInterceptor check = new KeyChangeInterceptor(session, 1);
        for (String body : new String[]{"{\"order\":{\"ret\":0}}", "{\"provide\":\"x\"}", "not json"}) {
            InterceptResponse response = ResponseFactory.create(0, "ok");
            response.body = body;
            assertSame(response, check.intercept(page, response));
        }
        // A page that can't be reset gets the key refresh but no re-send.
        InterceptResponse response = ResponseFactory.create(0, "ok");
        response.body = "{\"info\":{\"ret\":1099}}";
        assertSame(response, check.intercept(new PageListener() {
            public String getOrderId() { return "o2"; }
            public String getMerchantId() { return "m2"; }
            public void onEvent(int order, int sub, PageListener p) { }
            public void onCancel() { }
        }, response));
        // Only the /key call for m2/o2 is recorded; the test's Page saw nothing, since it was
        // never passed in.
        assertEquals(Arrays.asList("/key|m2|o2|"), server.requests);
        assertTrue(page.events.isEmpty());
    }

    @Test
    public void defaultHandlerForwardsAndCancels() {
        DefaultHandler handler = new DefaultHandler();
        // handle forwards to onEvent only when a page is given; the call with a null page adds
        // nothing, and finish records nothing either.
        handler.handle(1, 2, page, null);
        handler.handle(3, 4, null, null);
        handler.finish(page, null);
        handler.cancel(page);
        assertEquals(Arrays.asList("1,2,true", "cancel"), page.events);
    }
}
