// Stand-in for the Facebook SDK wrapper's event log type (the Facebook SDK can't be had here).
package facebook;

public enum FacebookLogType {
    APP_EVENTS
}
