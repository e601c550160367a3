/*
 * Reads a system property by key through OSUtil, falling back to def.
 */
package com.belmeno.mgpa.toolkit.util;

public final class SysProperty {
    private SysProperty() {
    }

    public static String getProp(String key, String def) {
        return OSUtil.INSTANCE.getSysProperty(key, def);
    }
}
