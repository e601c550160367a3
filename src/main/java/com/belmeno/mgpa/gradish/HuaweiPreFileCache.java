/*
 * Looks up pre-downloaded resource files through the content provider of an app-market package,
 * keeps their URIs in memory by file name, and reports resource actions and update results back
 * through the same provider. getFileUri triggers a single lazy load on its first call, and every
 * later lookup reads only the map. supportsPreFile reads the market package's version code once
 * and compares it with a fixed minimum. Each provider call opens its own client and closes it in a
 * finally block.
 */
package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.net.Uri;
import android.os.Bundle;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class HuaweiPreFileCache implements PreFileProvider {

    /**
     * Keyed by file name from the query; if a name repeats, the later entry replaces the earlier
     * one.
     */
    public HashMap<String, PreFileInfo> preFiles = new HashMap<>();
    public boolean initStarted = false;
    /**
     * -1 means the version is not read yet; a failed lookup leaves it at -1, so the next call
     * tries again.
     */
    private long appVersionCode = -1;

    /**
     * Each caller closes the returned client; a call on it fails inside the caller's try if no
     * provider answers.
     */
    private ContentProviderClient openProviderClient() {
        Uri uri = Uri.parse("content://com.huawei.appgallery.game.CONTENT_URI");
        return AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient(uri);
    }

    private void loadPreFiles() {
        // Set before the query, so a failed or empty load is never retried on this instance.
        initStarted = true;
        ContentProviderClient client = null;
        try {
            client = openProviderClient();
            Bundle result = client.call("queryDetail", "", null);
            // A missing bundle counts as failure (1); a bundle without the key reads as 0 and is
            // treated as success.
            int returnCode = result != null ? result.getInt("returnCode") : 1;
            LogUtil.d(TAG, "[init]: returnCode: " + returnCode);
            if (returnCode != 0) return;
            String[] fileUris = result.getStringArray("fileUris");
            long[] fileLengths = result.getLongArray("fileLengths");
            String[] fileNames = result.getStringArray("fileNames");
            if (fileUris == null || fileLengths == null || fileNames == null) return;
            // The three arrays are parallel, so only the shortest length is used: 5 URIs, 4
            // lengths and 6 names give 4 entries.
            int count = Math.min(fileUris.length, fileLengths.length);
            count = Math.min(count, fileNames.length);
            for (int i = 0; i < count; i++) {
                PreFileInfo info = new PreFileInfo(fileUris[i], fileNames[i], fileLengths[i]);
                preFiles.put(fileNames[i], info);
                LogUtil.d(TAG, "[init]: add PreFile Info: " + info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also runs on the early returns above, so the client is released on every path.
            CloserUtil.close(client);
        }
    }

    @Override
    public boolean checkFiles(List list) {
        return false;
    }

    @Override
    public boolean supportsPreFile() {
        try {
            if (appVersionCode == -1)
                appVersionCode = AppUtil.getAppContext().getPackageManager().getPackageInfo("com.huawei.appmarket", 0).versionCode;
            // True only when the cached version code is at least the fixed minimum.
            return appVersionCode >= 120101302;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getFileUri(String name, String keyPath) {
        try {
            if (!initStarted) loadPreFiles();
            // The lookup uses keyPath as the file name; name is not used, and "none" means no URI.
            PreFileInfo preFileInfo = preFiles.get(keyPath);
            return preFileInfo != null ? preFileInfo.uri : "none";
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return "none";
    }

    @Override
    public void reportResAction(boolean before) {
        ContentProviderClient client = openProviderClient();
        try {
            Bundle param = new Bundle();
            // true sends BEGIN and false sends END.
            param.putString("action", before ? "BEGIN" : "END");
            client.call("submitResAction", "", param);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            CloserUtil.close(client);
        }
    }

    @Override
    public void reportUpdateResult(boolean success) {
        // Only success is reported, always with result 0.
        if (!success) return;
        ContentProviderClient client = null;
        try {
            client = openProviderClient();
            Bundle param = new Bundle();
            param.putInt("result", 0);
            client.call("submitUpdateResult", "", param);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            CloserUtil.close(client);
        }
    }

    @Override
    public String getManufacturer() {
        return DeviceUtil.getProductManufacture().toLowerCase();
    }

    @Override
    public void onDownloadEvent(String taskName, boolean success, String detail) {
    }

    /**
     * One entry per file from the query result; toString feeds the debug log in loadPreFiles.
     */
    static class PreFileInfo {
        String uri;
        String fileName;
        long length;

        public PreFileInfo(String uri, String fileName, long length) {
            this.uri = uri;
            this.fileName = fileName;
            this.length = length;
        }

        @Override
        public String toString() {
            return "HuaweiPreFileInfo{" +
                    "uri='" + uri + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", length=" + length +
                    '}';
        }
    }
}
