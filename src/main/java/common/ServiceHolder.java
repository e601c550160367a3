/*
 * Wraps one service object in a final field so it can be handed on.
 */
package common;

public final class ServiceHolder {
    public final Object service;

    public ServiceHolder(Object service) {
        this.service = service;
    }
}
