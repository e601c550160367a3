/*
 * Two small network helpers: a check that a string is a whole dotted-quad IPv4 address, and URL
 * encoding that returns the input unchanged if encoding throws.
 */
package common;

import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class NetUtils {
    public static final Pattern pattern = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

    public static boolean isIpAddress(String s) {
        return s != null && pattern.matcher(s).matches();
    }

    /** Kind 1 (the only one): URL-encoded UTF-8. */
    public static String encode(int kind, String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
