package activity;

import android.app.Activity;
import android.widget.Toast;

import app.webbridge.ActivityCallback;
import com.centauri.oversea.business.h5.CTIWebActivity;

/**
 * The pay screen as the web view sees it: pay results end it, load errors are shown.
 */
public final class WebActivityHolder implements ActivityCallback {
    public final CTIWebActivity activity;

    public WebActivityHolder(CTIWebActivity activity) {
        this.activity = activity;
    }

    /** 0 = paid, 1 = cancelled. */
    public void onPayResult(int code) {
        activity.setResult(code == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
    }

    public void onLoadError(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
