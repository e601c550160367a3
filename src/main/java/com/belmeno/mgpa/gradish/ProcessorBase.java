/*
 * Abstract contract for a processor that is set up with a Context, checked for availability,
 * stopped and given stats.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;

public abstract class ProcessorBase {
    public abstract void init(Context context);
    public abstract boolean isAvailable();
    public abstract void stop();
    public abstract void submitStats(String key, int a, int b, int c, int d);
}
