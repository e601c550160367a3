/*
 * Holds the SDK version string as a single compile-time constant.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public class ConfigConsts {
    public static final String VERSION = "1.0.0";
}
