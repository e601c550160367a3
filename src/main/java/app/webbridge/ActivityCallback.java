package app.webbridge;

/**
 * The screen that hosts the web view (WebActivityHolder).
 */
public interface ActivityCallback {
}
