package com.uqm.crashsight.crashreport;

import java.util.Map;

/**
 * Test fake of the optional crash SDK's entry class (named by CrashReportUtil): keeps the last
 * postException call.
 */
public class CrashReport {
    public static Object[] last;

    public static void postException(int category, String name, String message, String stack, Map<String, String> extra) {
        last = new Object[]{category, name, message, stack};
    }
}
