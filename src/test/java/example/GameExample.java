package example;

import android.app.Application;

import app.gateway.PageListener;
import app.gateway.PayResult;
import app.gateway.PaySession;
import com.belmeno.mgpa.gradish.LocalConfigManager;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import payserver.PayServer;
import request.InterceptConfig;

/**
 * The README's example: a game loads its performance-SDK config, then sends an order through the
 * payment gateway to the payment server (its stand-in runs here on loopback) and prints what came
 * back. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /** The game's order, as the gateway's chain sees it. */
    static class Order implements InterceptConfig {
        public String getOrderId() { return "order-42"; }
        public String getMerchantId() { return "merchant-7"; }
        public void onEvent(int order, int sub, PageListener page) { }
        public void onCancel() { }
        public void reset() { }
    }

    @Test
    public void game() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 1. The performance SDK reads the game's local config.
        Files.write(new File(app.getCacheDir(), ".tgpaconfig").toPath(),
                "{\"version\":\"1\",\"app\":{\"logLevel\":1,\"domain\":\"game.example\"}}".getBytes("UTF-8"));
        System.out.println("config loaded: " + LocalConfigManager.INSTANCE.loadLocalConfig()
                + ", app domain: " + LocalConfigManager.INSTANCE.getAppDomain()
                + ", debug log: " + LocalConfigManager.INSTANCE.isDebugLogEnabled());

        // 2. The payment gateway sends an order; the server asks for a key first, then answers.
        PayServer server = new PayServer(app.getString(game.sdk.R.string.pay_server_url));
        try {
            PaySession session = new PaySession();
            session.context = app;
            PayResult result = new PayResult();
            session.dispatch(new Order(), result);
            ((ExecutorService) session.chain.loadTask.pool).submit(() -> { }).get();
            System.out.println("payment server saw: " + server.requests);
            System.out.println("payment server answered " + result.response.code + ": " + result.response.body);
        } finally {
            server.stop();
        }
    }
}
