package com.belmeno.mgpa.toolkit.constant;

/**
 * Keys of the values the game reports.
 */
public enum KogKey {
    FPS(1),
    THREAD_MATCH_RULES(2);

    private final int key;

    KogKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
