package common;

import java.util.HashMap;

/**
 * Named timers: record starts one, stop ends it, elapsed is end (or now) minus start, 0 if never
 * recorded.
 */
public final class EventTracker {
    private static final HashMap<String, Long> starts = new HashMap<>();
    private static final HashMap<String, Long> ends = new HashMap<>();

    public static synchronized void record(String name) {
        starts.put(name, System.currentTimeMillis());
        ends.remove(name);
    }

    public static synchronized void stop(String name) {
        ends.put(name, System.currentTimeMillis());
    }

    public static synchronized long elapsed(String name) {
        Long start = starts.get(name);
        if (start == null) {
            return 0;
        }
        Long end = ends.get(name);
        return (end != null ? end : System.currentTimeMillis()) - start;
    }
}
