/*
 * Routes a vendor feature call by key to the frame-interpolation or super-resolution handler and
 * returns a JSON string holding "code" and "msg". Each handler checks the feature switch and the
 * parameter, then picks a path by bridge type. Socket bridges, and binder calls that set a switch
 * state, send the request out and wait on a public static queue for a reply string. All other
 * cases call the vendor synchronously.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VendorCallDispatcher {
    public static String dispatchCall(VendorKey vendorKey, String param) {
        JSONObject result = new JSONObject();
        try {
            // These defaults remain when a handler throws or the key matches no case, so the
            // caller still gets the code with "run exception!".
            result.put("code", vendorKey.getKey());
            result.putOpt("msg", "run exception!");
            switch (vendorKey) {
                case FrameInterpolation:
                    // Clearing first drops any string left over from an earlier call, so the
                    // handler's poll can only return a reply added after this point.
                    frameInterpolationQueue.clear();
                    result = frameInterpolationCall(param);
                    break;
                case SuperResolution:
                    superResolutionQueue.clear();
                    result = superResolveCall(param);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Each deque holds reply strings for one feature, and the matching handler takes the first one
     * that arrives within 500 ms.
     */
    public static LinkedBlockingDeque frameInterpolationQueue = new LinkedBlockingDeque<String>();
    public static LinkedBlockingDeque superResolutionQueue = new LinkedBlockingDeque<String>();

    public static JSONObject superResolveCall(String param) throws InterruptedException, JSONException {
        JSONObject result = new JSONObject();
        VendorKey vendorKey = VendorKey.SuperResolution;
        result.put("code", vendorKey.getKey());

        // A disabled feature or an empty parameter returns at once with only code and msg, and no
        // vendor call is made.
        if (!DataRecorder.FeatureStatus.superResolution) {
            result.put("msg", "cloud config is closed!");
            return result;
        }

        if (StringUtil.isEmpty(param)) {
            result.put("msg", "param is is null");
            return result;
        }

        //  异步调用框架流程
        boolean enableAsync = false;
        VendorBridgeType vendorBridgeType = VendorBridgeManager.getAvailableVendorBridgeType();
        if (vendorBridgeType == VendorBridgeType.VIVO_SOCKET ||
                vendorBridgeType == VendorBridgeType.KOGSOCKET ||
                vendorBridgeType == VendorBridgeType.SOCKET) {
            enableAsync = true;
            VendorMessenger.getInstance().sendMessage(12, param, 50L);
        }

        // Binder calls are posted only when the parameter contains "setSwitchState"; other binder
        // requests fall through to the synchronous call below. JSONObject.quote wraps the
        // parameter as an escaped JSON string literal.
        if ((vendorBridgeType == VendorBridgeType.VIVO_BINDER ||
                vendorBridgeType == VendorBridgeType.VIVO_KOG_BINDER) &&
                param.contains("setSwitchState")) {
            FallbackPredownloadHelper.postVendorCall(vendorKey.getKey(), JSONObject.quote(param));
            // This message is always overwritten by the async branch below.
            result.put("msg", "get result success!");
            enableAsync = true;
        }

        if (enableAsync) {
            // If nothing arrives within 500 ms, msg reports failure and no body is set. A reply
            // that does not parse as a JSON object throws JSONException, which dispatchCall
            // catches before returning its default result.
            String asyncResult = (String)superResolutionQueue.pollFirst(500, TimeUnit.MILLISECONDS);

            if (asyncResult == null) {
                result.put("msg", "get result async fail");
            } else {
                result.put("msg", "get result async success!");
                result.put("body", new JSONObject(asyncResult));
            }
            return result;
        }

        // 同步调用框架流程
        String syncResult = FallbackPredownloadHelper.callVendor(vendorKey, param);
        JSONObject resultJson = new JSONObject();
        if (syncResult == null) {
            result.put("msg", "get result sync fail");
        } else {
            result.put("msg", "get result sync success!");
            resultJson.put(vendorKey.getKeyStr(), syncResult);
            result.put("body", resultJson);
        }
        return result;
    }

    /**
     * Follows the same flow as superResolveCall, using the frame-interpolation key, message type
     * 11 and frameInterpolationQueue. Its binder path sets no msg before the wait.
     */
    public static JSONObject frameInterpolationCall(String param) throws InterruptedException, JSONException {
        JSONObject result = new JSONObject();
        VendorKey vendorKey = VendorKey.FrameInterpolation;
        result.put("code", vendorKey.getKey());

        if (!DataRecorder.FeatureStatus.frameInterpolation) {
            result.put("msg", "cloud config is closed!");
            return result;
        }

        if (StringUtil.isEmpty(param)) {
            result.put("msg", "param is is null");
            return result;
        }
        //  异步调用框架流程
        boolean enableAsync = false;
        VendorBridgeType vendorBridgeType = VendorBridgeManager.getAvailableVendorBridgeType();
        if (vendorBridgeType == VendorBridgeType.VIVO_SOCKET ||
                vendorBridgeType == VendorBridgeType.KOGSOCKET ||
                vendorBridgeType == VendorBridgeType.SOCKET) {
            enableAsync = true;
            VendorMessenger.getInstance().sendMessage(11, param, 50L);
        }

        if ((vendorBridgeType == VendorBridgeType.VIVO_BINDER ||
                vendorBridgeType == VendorBridgeType.VIVO_KOG_BINDER) &&
                param.contains("setSwitchState")) {
            FallbackPredownloadHelper.postVendorCall(vendorKey.getKey(), JSONObject.quote(param));
            enableAsync = true;
        }

        if (enableAsync) {
            String asyncResult = (String)frameInterpolationQueue.pollFirst(500, TimeUnit.MILLISECONDS);
            if (asyncResult == null) {
                result.put("msg", "get result async fail");
            } else {
                result.put("msg", "get result async success!");
                result.put("body", new JSONObject(asyncResult));
            }
            return result;
        }

        // 同步调用框架流程
        String syncResult = FallbackPredownloadHelper.callVendor(vendorKey, param);
        JSONObject resultJson = new JSONObject();
        if (syncResult == null) {
            result.put("msg", "get result sync fail");
        } else {
            result.put("msg", "get result sync success!");
            resultJson.put(vendorKey.getKeyStr(), syncResult);
            result.put("body", resultJson);
        }
        return result;
    }
}
