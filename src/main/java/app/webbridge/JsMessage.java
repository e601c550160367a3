package app.webbridge;

/**
 * JS 到 Native 的消息结构
 */
public final class JsMessage {
    /**
     * Plain data holder with no validation. Each field is null until assigned.
     */
    public String content;
    public String action;
    public String callbackId;
}
