/*
 * Answers JSON commands about a game platform's pre-download switch. handleCommand routes to
 * FallbackPredownloadHelper unless the lowercased device manufacturer equals the checked value;
 * otherwise the action field picks isSupport, which reads a metadata flag from the platform's
 * package, or getState and setState, which query and update a content provider through an unstable
 * client. Replies are JSON strings such as {"state":true}, and an empty string is returned for an
 * unknown action, a missing row or a failure.
 */
package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * vivo设备专属预下载处理类
 */
public abstract class VivoPredownloadHelper {
    private static final String PREDOWNLOAD_TARGET_URL = "content://com.vivo.game.idle.predownload/pre_download?";

    private static final String PREDOWNLOAD_AUTHORITY = "com.vivo.game.idle.predownload";

    /**
     * 通过 JSON 命令处理预下载开关
     * 命令格式：
     * 查询是否支持预下载开关：{"action":"isSupport"}
     * 查询预下载开关状态：{"action":"getState"}
     * 设置预下载开关状态：{"action":"setState","state":true}
     */
    public static String handleCommand(String cmd) {
        try {
            // Lowercasing makes the comparison case-insensitive; any Throwable, including one from
            // parsing cmd, ends in an empty reply.
            String manufacture = DeviceUtil.getProductManufacture().toLowerCase();
            if (!"vivo".equals(manufacture)) {
                return FallbackPredownloadHelper.handleCommand(cmd);
            }

            return handleVivoCommand(cmd);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return "";
    }

    private static String handleVivoCommand(String cmd) throws JSONException {
        JSONObject jsonObject = new JSONObject(cmd);
        // A missing action becomes "" and falls to the default branch; a missing state reads as
        // false, so setState then turns the switch off.
        String action = jsonObject.optString("action", "");
        switch (action) {
        case "isSupport":
            return VivoPredownloadHelper.isSupport();

        case "getState":
            return VivoPredownloadHelper.getState();

        case "setState":
            boolean state = jsonObject.optBoolean("state", false);
            return VivoPredownloadHelper.setState(state);

        default:
            return "";
        }
    }

    /**
     * 查询预下载开关状态
     */
    public static String getState() {
        boolean mIsEnabled = false;

        Cursor cursor = null;
        StringBuilder builder = new StringBuilder();
        // The query URI carries the query name and the game's package as query parameters, e.g.
        // ...pre_download?query=switchStatus&pkgName=<game package>.
        builder.append(PREDOWNLOAD_TARGET_URL);
        builder.append("query=");
        builder.append("switchStatus");
        builder.append("&");
        builder.append("pkgName=");
        builder.append(AppUtil.getGamePackageName());

        ContentResolver cr = AppUtil.getAppContext().getContentResolver();
        // With an unstable client, a crash in the provider's process surfaces as an exception on
        // the call instead of also ending this process.
        ContentProviderClient providerClient = cr.acquireUnstableContentProviderClient(PREDOWNLOAD_AUTHORITY);
        Uri uri = Uri.parse(builder.toString());
        try {
            cursor = providerClient.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first column of the first row is read; 1 means enabled and any
                    // other value means disabled.
                    int isEnabled = cursor.getInt(0);
                    if (isEnabled == 1) {
                        mIsEnabled = true;
                    } else {
                        mIsEnabled = false;
                    }
                } else {
                    return "";
                }
            } else {
                return "";
            }

            JSONObject resp = new JSONObject();
            resp.put("state", mIsEnabled);
            return resp.toString();

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every exit path, including the early empty returns.
            CloserUtil.close(cursor);
        }

        return "";
    }

    /**
     * 查询是否支持预下载
     */
    public static String isSupport() throws JSONException {
        String pkgName = "com.vivo.game";
        boolean mIsSwitchAvaiable = false;
        try {
            ApplicationInfo info = AppUtil.getAppContext().getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // The platform app's metadata must hold SUPPORT_TGPA_DOWNLOAD equal to 1; if that app
            // is not installed, the answer is false rather than an error.
            if (1 == info.metaData.getInt("SUPPORT_TGPA_DOWNLOAD")) {
                mIsSwitchAvaiable = true;
            } else {
                mIsSwitchAvaiable = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject resp = new JSONObject();
        resp.put("state", mIsSwitchAvaiable);
        return resp.toString();
    }

    /**
     * 设置预下载开关
     *
     * @param state 是否开启预下载 true:开启 false:关闭
     */
    public static String setState(boolean state) {
        ContentResolver cr = AppUtil.getAppContext().getContentResolver();
        ContentProviderClient providerClient = cr.acquireUnstableContentProviderClient(PREDOWNLOAD_AUTHORITY);
        try {
            Uri uri = Uri.parse(PREDOWNLOAD_TARGET_URL);
            ContentValues values = new ContentValues();
            // The switch is sent as the string "1" or "0", paired with the game's package name.
            values.put("switchStatus", state ? "1" : "0");
            values.put("pkgName", AppUtil.getGamePackageName());
            // After the update, the reply is re-read through getState instead of echoing the
            // requested value, so it shows what the provider reports.
            providerClient.update(uri, values, null, null);

            // 再返回
            return getState();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(providerClient);
        }
        return "";
    }
}
