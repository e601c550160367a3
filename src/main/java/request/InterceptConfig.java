package request;

import app.gateway.PageListener;

/**
 * A page that can be sent again after a key change.
 */
public interface InterceptConfig extends PageListener {
    /** Clears per-send state so the call can be re-sent. */
    void reset();
}
