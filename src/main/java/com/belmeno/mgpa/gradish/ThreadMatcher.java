/*
 * Caches the thread match rules held by DataRecorder; refresh copies the current value into a
 * volatile field, so a read on another thread sees the latest copy.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;

/**
 * Holds the game's current thread match rules.
 */
public final class ThreadMatcher {
    private static final ThreadMatcher instance = new ThreadMatcher();
    public volatile String rules;

    public static ThreadMatcher getInstance() {
        return instance;
    }

    public void refresh() {
        rules = DataRecorder.getThreadMatchRules();
    }
}
