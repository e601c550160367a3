package app.webbridge;

/**
 * One intercept rule from the page: a URL regex, a target URL ({env} filled in) and a type
 * (scheme, intent, referrer or custom).
 */
public final class InterceptRule {
    public String pattern;
    public String target;
    public String type;
}
