package com.belmeno.tgpatask;

/**
 * Receives the result of every task as JSON text.
 */
public interface VmpCallback {
    int notifySystemInfo(String json);
}
