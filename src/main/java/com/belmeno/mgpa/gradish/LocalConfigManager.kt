/*
 * Loads a JSON file from the SDK cache directory into memory and answers lookups with
 * dot-separated paths such as "app.logLevel". loadLocalConfig swaps the held object under the
 * write lock, while getString, getInt and hasKey read it under the read lock through resolvePath.
 * Before a successful load, every lookup sees an empty object and returns its default.
 */
package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.toolkit.util.FileUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.SdkUtil
import com.belmeno.mgpa.toolkit.util.StringUtil
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * 本地配置管理器
 * 负责读取 .tgpaconfig 文件并提供访问接口
 */
object LocalConfigManager {
    private val logTag = ConfigConstants.TAG + "_LocalConfig"
    private val lock = ReentrantReadWriteLock()
    private var config: JSONObject = JSONObject()
    fun getConfig(): JSONObject {
        return lock.read {config}
    }
    private val fileName = ".tgpaconfig"
    private fun getConfigFilePath() : String {
        return SdkUtil.getCacheDir() + File.separator + fileName;

    }

    fun isDebugLogEnabled(): Boolean {
        // Any non-zero value enables debug logging, including a numeric string such as "2"; a
        // missing key gives 0.
        return getInt("app.logLevel",0) != 0
    }

    fun getAppDomain(): String? {
        return getString("app.domain", null);
    }
    /**
     * 初始化配置管理器
     */
    fun loadLocalConfig(): Boolean {
        // A missing, empty or non-JSON file returns false and leaves the previously loaded config
        // in place.
        return lock.writeLock().withLock {
            try {
                val path = getConfigFilePath()
                if (!File(path).exists()) {
                    false
                } else {
                    val content = FileUtil.readFile(path);
                    if (StringUtil.isEmpty(content) || StringUtil.isJSONValid(content).not()) {
                        false
                    } else {
                        config = JSONObject(content)
                        LogUtil.i(logTag, "Load v2 local config successfully!")
                        true
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(logTag, "Failed to initialize V2 config manager")
                false
            }
        }
    }
    /**
     * 72 hours in milliseconds is 72*60*60*1000 = 259,200,000, which still fits in Int.
     */
    private val validFetchTime = 72 *60* 60*1000;
    /**
     * 判断本地配置文件是否合法
     * 只检查version字段是否存在，且文件最后修改时间和现在相差不超过72小时
     */
    fun isConfigValid(): Boolean {
        val config_path = getConfigFilePath()
        val version = getString("version", "0").toString();
        val fileTime = FileUtil.getFileLastModifiedTime(config_path);
        val currentTime = System.currentTimeMillis();
        val diff = currentTime - fileTime;

        LogUtil.d(logTag, "version: $version, fileTime: $fileTime, currentTime: $currentTime , " +
                "diff: $diff , path: $config_path");

        if (!FileUtil.checkFileExsits(config_path)) {
            return false;
        }

        if (!hasKey("version")) {
            return false;
        }

        // For example, a file modified 80 hours ago gives a diff of 288,000,000, which is above
        // the limit, so the result is false.
        return diff <= validFetchTime;
    }

    /**
     * 支持 dot notation 的字符串获取
     */
    fun getString(key: String, default: String?): String? {
            return lock.read {
                try {
                    val value = resolvePath(config, key)
                    // A present value of another type, such as a JSON number, yields default
                    // rather than its text.
                    value as? String ?: default
                } catch (e: Exception) {
                    LogUtil.error("Failed to get string value for key: " + key, e)
                    default
                }
            }
    }

    /**
     * 支持 dot notation 的整型获取
     */
    fun getInt(key: String, default: Int): Int {
        return lock.read {
            try {
                val value = resolvePath(config, key)
                when (value) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull() ?: default
                    else -> default
                }
            } catch (e: Exception) {
                LogUtil.w(logTag, "Failed to get int value for key: " + key)
                default
            }
        }
    }

    /**
     * 支持 dot notation 的路径解析
     */
    private fun resolvePath(root: JSONObject, path: String): Any? {
        // 使用非转义的点作为分隔符
        val parts = path.split(".")
        var current: Any? = root
        for (part in parts) {
            // Each segment must land on a JSONObject, so a missing segment or a scalar or array
            // midway makes the whole path null. For example, "app.logLevel" resolves to null when
            // "app" holds a string.
            current = when (current) {
                is JSONObject -> {
                    if (!current.has(part)) return null
                    current.get(part)
                }
                else -> return null
            }
        }
        return current
    }

    fun hasKey(key: String): Boolean {
        return lock.read {
            // A key stored as JSON null maps to JSONObject.NULL, which is non-null here, so it
            // counts as present.
            resolvePath(config, key) != null
        }
    }
}
