/*
 * Stand-in for Google Play services' credential screen, which the credential manager shows while a
 * request runs (the real one can't be had here). The credential manager stand-in starts it for
 * each request and closes it once it has answered; a screen closed before that drops its request,
 * as a user's cancel does.
 */
package androidx.credentials.playservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HiddenActivity extends Activity {
    private static final AtomicInteger requests = new AtomicInteger();
    private static final Map<Integer, HiddenActivity> open = new ConcurrentHashMap<>();
    /** Requests that were answered or whose screen closed. */
    private static final Set<Integer> done = ConcurrentHashMap.newKeySet();

    /** Starts the screen for a new request and returns the request's number. */
    public static int show(Context context) {
        int request = requests.incrementAndGet();
        context.startActivity(new Intent(context, HiddenActivity.class).putExtra("request", request));
        return request;
    }

    /** True when the request may be answered: its screen hasn't closed. */
    public static boolean claim(int request) {
        return done.add(request);
    }

    /** Closes the request's screen, or has it close as soon as it opens. */
    public static void close(int request) {
        done.add(request);
        HiddenActivity screen = open.remove(request);
        if (screen != null) {
            screen.runOnUiThread(screen::finish);
        }
    }

    private int request() {
        return getIntent().getIntExtra("request", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        open.put(request(), this);
        if (done.contains(request())) {
            close(request());
        }
    }

    @Override
    protected void onDestroy() {
        open.remove(request());
        done.add(request());
        super.onDestroy();
    }
}
