/*
 * Builds fixed thread and service names by joining a shared prefix and a suffix with an
 * underscore, e.g. "tgpa_Init" and "tgpa_MainHandler".
 */
package com.belmeno.mgpa.gradish;

import java.util.Locale;

/**
 * Tgpa 名称常量。
 */
public abstract class TgpaNames {
    private static final String TGPA_NAME = "tgpa";

    /**
     * Locale.ENGLISH keeps the formatting independent of the device locale.
     */
    public static final String initServiceName = String.format(Locale.ENGLISH, "%s_Init", TGPA_NAME);
    public static final String mainHandlerName = String.format(Locale.ENGLISH, "%s_MainHandler", TGPA_NAME);
    public static final String subHandlerName = String.format(Locale.ENGLISH, "%s_SubHandler", TGPA_NAME);
    public static final String spaCollectorName = String.format(Locale.ENGLISH, "%s_SpaCollector", TGPA_NAME);
    public static final String socket2VendorName = String.format(Locale.ENGLISH, "%s_Socket2Vendor", TGPA_NAME);
}
