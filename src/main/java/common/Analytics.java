package common;

import log.AppLogger;

import java.util.ArrayList;

/**
 * Records and logs each report; flush logs how many were recorded and clears them. No code names
 * a report server, so nothing is sent.
 */
public final class Analytics {
    public static final Analytics instance = new Analytics();
    public final ArrayList<String> reports = new ArrayList<>();

    public synchronized void report(String event, String params) {
        reports.add(event + "|" + params);
        AppLogger.debug("Analytics", event + "|" + params);
    }

    public synchronized void flush() {
        AppLogger.debug("Analytics", "flush " + reports.size());
        reports.clear();
    }
}
