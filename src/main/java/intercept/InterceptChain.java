/*
 * Holds the ordered interceptor list, plus a page-load task backed by its own single-thread
 * executor.
 */
package intercept;

import app.gateway.PageLoadTask;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public final class InterceptChain {
    public final ArrayList<Interceptor> interceptors = new ArrayList<>();
    public final PageLoadTask loadTask = new PageLoadTask(Executors.newSingleThreadExecutor(), 0);
}
