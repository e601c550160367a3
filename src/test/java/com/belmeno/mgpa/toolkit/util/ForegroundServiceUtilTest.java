/*
 * Checks ForegroundServiceUtil's data-sync timeout tracking, which is evaluated when an activity
 * pauses. Each map entry is keyed by one timestamp with an earlier timestamp as its value. On
 * pause a long enough span fires the listeners and sets checkDataSyncTimeout, and the entry keyed
 * 25 hours back is dropped. Resuming clears the timeout, and setTimeoutDuration accepts only
 * values within its range.
 */
package com.belmeno.mgpa.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceUtilTest {

    @Test
    public void dataSyncTimeoutTracking() throws Exception {
        ForegroundServiceUtil fgs = ForegroundServiceUtil.INSTANCE;
        AtomicInteger calls = new AtomicInteger();
        // Two listener calls are expected: one from the first pause and one after the timeout is
        // shortened.
        CountDownLatch latch = new CountDownLatch(2);
        fgs.addDataSyncTimeoutListener(() -> {
            calls.incrementAndGet();
            latch.countDown();
        });
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Nothing is recorded yet, so there is no timeout.
        assertFalse(fgs.checkDataSyncTimeout());

        long now = System.currentTimeMillis();
        // A span of 5 hours plus 1 ms, which trips the first pause check.
        fgs.getDataSyncServerRunTimeMap().put(now, now - 5 * 3600_000L - 1);
        // The entry keyed 25 hours back is removed by the pause, leaving size 1.
        fgs.getDataSyncServerRunTimeMap().put(now - 25 * 3600_000L, now - 30 * 3600_000L);
        activity.pause();
        assertEquals(1, calls.get());
        assertTrue(fgs.checkDataSyncTimeout());
        assertEquals(1, fgs.getDataSyncServerRunTimeMap().size());

        activity.resume();
        // Resume resets the timeout time to -1 and the flag to false.
        assertEquals(-1L, fgs.getDataSyncServiceTimeoutTime());
        assertFalse(fgs.checkDataSyncTimeout());

        // 0 and anything above 6 hours are rejected; 1 ms is accepted.
        assertFalse(fgs.setTimeoutDuration(0));
        assertFalse(fgs.setTimeoutDuration(6 * 3600_000L + 1));
        assertTrue(fgs.setTimeoutDuration(1));
        // With a 1 ms limit, a pause with an empty map still fires the listener, and the latch
        // waits up to 5 seconds for that second call.
        fgs.getDataSyncServerRunTimeMap().clear();
        activity.pause();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }
}
