/*
 * Runnable that runs one intercept call with the given retry flag and stores the call's response
 * in the shared PayResult, so the caller can read it once the task has run.
 */
package intercept;

import app.gateway.PayResult;
import call.InterceptCall;

public final class DispatchTask implements Runnable {
    public final InterceptCall call;
    public final PayResult result;
    public final boolean retry;

    public DispatchTask(InterceptCall call, PayResult result, boolean retry) {
        this.call = call;
        this.result = result;
        this.retry = retry;
    }

    @Override
    public void run() {
        result.response = call.proceed(retry);
    }
}
