package com.belmeno.mgpa.gradish;

/**
 * Keeps the time of the game's last FPS report.
 */
public final class FpsMonitor {
    private static final FpsMonitor instance = new FpsMonitor();
    public volatile long lastUpdateTime;

    public static FpsMonitor getInstance() {
        return instance;
    }

    public void update() {
        lastUpdateTime = System.currentTimeMillis();
    }
}
