package app.gateway;

import common.Analytics;

/**
 * Two roles, chosen by kind. 0 holds the chain's executor in pool. 3 flushes the recorded reports
 * (pool is then the web view that reported).
 */
public final class PageLoadTask implements Runnable {
    public final Object pool;
    public final int kind;

    public PageLoadTask(Object target, int kind) {
        this.pool = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            Analytics.instance.flush();
        }
    }
}
