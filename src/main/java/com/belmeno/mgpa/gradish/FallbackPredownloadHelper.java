package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.vendor.VendorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vendor calls for devices without the vivo provider, and the binder path of vendor calls. No
 * vendor binder service exists on this host (its name is given nowhere), so nothing is sent on it.
 */
public abstract class FallbackPredownloadHelper {
    private static final String TAG = ConfigConstants.TAG + "_Fallback";

    /**
     * Same commands and answers as VivoPredownloadHelper; without a provider predownload is not
     * supported and the other commands answer "".
     */
    public static String handleCommand(String cmd) {
        try {
            if ("isSupport".equals(new JSONObject(cmd).optString("action", ""))) {
                return new JSONObject().put("state", false).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Asynchronous binder call: no vendor binder service here, so it is only logged.
     */
    public static void postVendorCall(int key, String quotedParam) {
        LogUtil.w(TAG, "no vendor binder service, call " + key + " not sent");
    }

    /**
     * Synchronous binder call: no vendor binder service here, so there is no result.
     */
    public static String callVendor(VendorKey vendorKey, String param) {
        return null;
    }
}
