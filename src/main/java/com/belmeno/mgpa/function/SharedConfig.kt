/*
 * Provides feature switches and fold-screen config backed by a cloud config file cached on disk.
 * The query methods load that file only when the engine holds no cloud config, then read the
 * shared FeatureStatus flags that the load sets.
 */
package com.belmeno.mgpa.function

import com.belmeno.mgpa.gradish.BilinkConfigHolder
import com.belmeno.mgpa.gradish.ConfigConstants
import com.belmeno.mgpa.gradish.EngineHolder
import com.belmeno.mgpa.gradish.FoldScreenConfigHolder
import com.belmeno.mgpa.gradish.ModuleConfig
import com.belmeno.mgpa.toolkit.model.DataRecorder.FeatureStatus
import com.belmeno.mgpa.toolkit.util.FileUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.SdkUtil
import com.belmeno.mgpa.toolkit.util.StringUtil
import java.io.File
import org.json.JSONObject

object SharedConfig {

    fun getFoldScreenConfig(): JSONObject {
        return FoldScreenConfigHolder.getConfig()
    }

    fun isFoldScreenOpen(): Boolean {
        if(EngineHolder.current().cloudConfig.isNullOrEmpty()) {
            loadLocalCloudConfig()
        }
        return FeatureStatus.foldScreen
    }

    fun isInputKeyOpen(): Boolean {
        if(EngineHolder.current().cloudConfig.isNullOrEmpty()) {
            loadLocalCloudConfig()
        }
        return FeatureStatus.inputKey
    }

    fun loadLocalCloudConfig() {
        try {
            val cloudPath = SdkUtil.getCacheDir() + File.separator + ConfigConstants.CLOUD_CONFIG_FILE
            // When the cached file is missing or empty, nothing is loaded and the flags keep their
            // previous values.
            if (!FileUtil.checkFileExsits(cloudPath)) {
                return
            }
            var content = FileUtil.readFile(cloudPath)
            if (content.isNullOrEmpty()) return
            // Content that is not already valid JSON is treated as AES-encrypted and decrypted
            // before parsing.
            content = if (StringUtil.isJSONValid(content)) content else SdkUtil.AESdecrypt(content)
            val root = JSONObject(content)
            val switches = root.optJSONObject("switch")
            val config = root.optJSONObject("config")
            // A missing "switch" object turns all these features off.
            FeatureStatus.foldScreen = switches?.optBoolean("foldScreenSupport", false) ?: false
            FeatureStatus.inputKey = switches?.optBoolean("inputKey", false) ?: false
            FeatureStatus.superResolution = switches?.optBoolean("superResolution", false) ?: false
            FeatureStatus.frameInterpolation = switches?.optBoolean("frameInterpolation", false) ?: false

            // The same "config" object is handed to each holder to parse its own part; it is null
            // when the key is absent.
            FoldScreenConfigHolder.loadConfig(config)
            ModuleConfig.loadConfig(config)
            BilinkConfigHolder.loadConfig(config)
            LogUtil.print("loadLocalCloudConfig: foldscreen: ${FeatureStatus.foldScreen} , inputkey: ${FeatureStatus.inputKey}")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


}
