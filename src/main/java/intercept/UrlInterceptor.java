package intercept;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.webbridge.InterceptRule;

import java.util.ArrayList;

/**
 * The pay screen's intercept rules, its env and the cached Referer.
 */
public final class UrlInterceptor {
    public final String env;
    public ArrayList<InterceptRule> rules = new ArrayList<>();
    public volatile String cachedReferer;

    public UrlInterceptor(String env) {
        this.env = env;
    }

    public String getEnv() {
        return env;
    }

    /** A non-http(s) URL is handed to other apps (true); otherwise false and the caller loads it. */
    public static boolean handleUrl(WebView webView, String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webView.getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
