package intercept;

import app.webbridge.InterceptRule;
import log.AppLogger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Collects the intercept rules the page sends through the JS alert protocol.
 */
public final class InterceptRouter {
    public final ArrayList<InterceptRule> rules = new ArrayList<>();

    public void handle(Map<String, String> msg) {
        AppLogger.debug("IH5", "handle action=" + msg.get("action"));
    }
}
