/*
 * Closes any AutoCloseable without throwing, so cleanup code needn't handle close errors.
 */
package com.belmeno.mgpa.toolkit.util;

public final class CloserUtil {
    private CloserUtil() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LogUtil.debug("close failed: " + e);
        }
    }
}
