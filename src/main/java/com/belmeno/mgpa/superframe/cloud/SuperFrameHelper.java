/*
 * Reads a cached cloud config JSON from the SDK cache directory and stores a "superframe" switch
 * flag and a Base64 license string in shared static fields. When the file is not valid JSON it is
 * AES-decrypted first. getMFRCLicense prefers a local mfrc.pem file in the cache directory.
 * Otherwise it reloads the config and decodes the stored license. isFuncOpen returns the flag as
 * last set by a config load.
 */
package com.belmeno.mgpa.superframe.cloud;

import android.util.Base64;

import com.belmeno.mgpa.gradish.ConfigConstants;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;

import org.json.JSONObject;

public class SuperFrameHelper {
    /**
     * Holds the text of config.superFrameConfig.mfrcLicense. It becomes "" when that object exists
     * without the key, and is left unchanged when the config has no superFrameConfig.
     */
    private static String mfrcLicense;
    /**
     * Stays false until a config with a "switch" object is read, and keeps its previous value when
     * a later config lacks "switch".
     */
    private static boolean isSuperFrameOpen = false;

    public static void checkCloudConfig() {
        try {
            String cloudConfigFullPath = SdkUtil.getCacheDir()
                    + File.separator
                    + ConfigConstants.CLOUD_CONFIG_FILE;

            if (!FileUtil.checkFileExsits(cloudConfigFullPath)) {
                return;
            }

            String content = FileUtil.readFile(cloudConfigFullPath);

            if (StringUtil.isEmpty(content)) {
                return;
            }

            // Content that does not parse as JSON is treated as AES-encrypted text and decrypted
            // before parsing.
            if (!StringUtil.isJSONValid(content)) {
                content = SdkUtil.AESdecrypt(content);
            }

            JSONObject jsonObject = new JSONObject(content);
            JSONObject jsonObjectSwitch = jsonObject.optJSONObject("switch");
            JSONObject jsonObjectConfig = jsonObject.optJSONObject("config");
            if (jsonObjectSwitch  != null) {
                isSuperFrameOpen = jsonObjectSwitch.optBoolean("superframe", false);
            }
            if (jsonObjectConfig != null) {
                JSONObject superFrameConfig = jsonObjectConfig.optJSONObject("superFrameConfig");
                if (superFrameConfig != null) {
                    mfrcLicense = superFrameConfig.optString("mfrcLicense", "");
                }
            }
        } catch (Throwable e) {
            // A failed decrypt or parse is only logged, and any fields already assigned before the
            // failure keep their new values.
            LogUtil.error("get local cloud config failed for superframe!");
        }
    }

    public static byte[] getMFRCLicense() {
        String licensePath = SdkUtil.getCacheDir() + "/mfrc.pem";
        if (FileUtil.checkFileExsits(licensePath)) {
            try {
                return FileUtil.readFile2Bytes(licensePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Reloads the config so the static fields reflect the file now on disk.
        checkCloudConfig();
        LogUtil.warn("get local license for superframe failed! try from cloud! " + licensePath);
        try {
            if (!isSuperFrameOpen) {
                LogUtil.warn("superframe is not open in cloud config!");
                return new byte[]{};
            }
            if (mfrcLicense == null) {
                LogUtil.warn("superframe license is not found in cloud config!");
                return new byte[]{};
            }

            byte[] license = Base64.decode(mfrcLicense, Base64.NO_WRAP);
            // A decode of 10 bytes or fewer, such as 8 bytes, is rejected, and the method returns
            // an empty array.
            if (license != null && license.length > 10) {
                // The next call reloads the config first, so this stays null only if the reloaded
                // config has no license entry.
                mfrcLicense = null;
                return license;
            }

		} catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.error("get cloud license for superframe failed!");
        return new byte[]{};
    }

    /**
     * The flag is refreshed only by checkCloudConfig, which getMFRCLicense calls only when
     * mfrc.pem is missing or unreadable.
     */
    public static boolean isFuncOpen() {
        return isSuperFrameOpen;
    }
}
