/*
 * Provides key-value settings read from a properties-format file bundled in the app's assets.
 * loadLocalConfig copies the asset into the cache directory when no non-empty copy exists there,
 * then parses that cached copy as UTF-8 into one shared Properties table. Getters read the table
 * under the read lock, while loading holds the write lock, so lookups wait for a load in progress.
 * Until a load succeeds, every getter returns its default.
 */
package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.CloserUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.SdkUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Properties
import java.util.concurrent.locks.ReentrantReadWriteLock

object LegacyConfigManager {

    private val TAG = "${ConfigConstants.TAG}_V1LocalConfig"

    private val lock = ReentrantReadWriteLock()
    private val properties = Properties()

    private val configFileName = "${ConfigConstants.prefix}Config.ini"
    private val assetPath = "${ConfigConstants.prefix}${File.separator}$configFileName"
    /**
     * Recomputed on every access from SdkUtil's cache directory rather than fixed when the object
     * is created.
     */
    private val cachePath: String
        get() = "${SdkUtil.getCacheDir()}${File.separator}$configFileName"

    // Property keys
    private val debugKey = "${ConfigConstants.prefix}_DEBUG"
    private val cloudUrlKey = "${ConfigConstants.prefix}_CLOUD_URL"

    /**
     * Copy config file from assets to the cache directory.
     * Only copies if the file doesn't exist or is empty.
     */
    private fun copyFromAssets(outFile: File) {
        var `is`: InputStream? = null
        var os: FileOutputStream? = null
        try {
            // The asset is opened before the existence check. If it cannot be opened, the
            // IOException is caught while os is still null, so no existing file is deleted.
            `is` = AppUtil.getAppContext().getAssets().open(assetPath)
            if (outFile.exists() && outFile.length() != 0L) {
                return
            }
            val parentFile = outFile.parentFile
            if (parentFile != null) {
                parentFile.mkdirs()
            }
            os = FileOutputStream(outFile)
            val buffer = ByteArray(1024)
            var length: Int
            // read returns -1 at end of stream, which ends the loop.
            while ((`is`.read(buffer).also { length = it }) > 0) {
                os.write(buffer, 0, length)
            }
            os.flush()
            LogUtil.i(TAG, "V1 config copied from assets to: " + outFile.getAbsolutePath())
        } catch (e: IOException) {
            LogUtil.w(TAG, "Failed to copy V1 config from assets: $assetPath")
            // A partly written copy is removed, so it is neither loaded nor kept.
            if (os != null) outFile.delete()
        } finally {
            CloserUtil.close(os)
            CloserUtil.close(`is`)
        }
    }

    /**
     * Get the cloud URL.
     */
    val cloudUrl: String?
        get() = getString(cloudUrlKey, null)

    // ==================== Lifecycle ====================

    fun loadLocalConfig(): Boolean {
        lock.writeLock().lock()
        try {
            val outFile = File(cachePath)
            // A non-empty cached copy is kept as it is, so a changed asset does not replace it.
            if (!outFile.exists() || outFile.length() == 0L) {
                copyFromAssets(outFile)
            }

            // If the copy failed, the file is absent and this reports false. An empty asset leaves
            // an empty file, which loads no keys but still returns true.
            if (!outFile.exists()) {
                return false
            }
            BufferedReader(InputStreamReader(FileInputStream(outFile), Charsets.UTF_8), 8192).use {
                // load adds entries without clearing the table, so a repeated load overwrites the
                // keys it finds and keeps all the others.
                properties.load(it)
                LogUtil.i(TAG, "Load v1 local config successfully!")
            }
            return true
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to initialize V1 config manager: ${e.message}")
            return false
        } finally {
            lock.writeLock().unlock()
        }
    }

    // ==================== Reading Methods ====================

    fun getString(key: String, defaultValue: String?): String? {
        lock.readLock().lock()
        try {
            return properties.getProperty(key, defaultValue)
        } finally {
            lock.readLock().unlock()
        }
    }

    /**
     * Get a boolean config value by key.
     * Supports "1"/"0" and "true"/"false" formats.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        lock.readLock().lock()
        try {
            // Example: "TRUE" gives true and "0" gives false, while "yes" or a missing key gives
            // defaultValue.
            val value = properties.getProperty(key) ?: return defaultValue
            return when {
                value == "1" || value.equals("true", ignoreCase = true) -> true
                value == "0" || value.equals("false", ignoreCase = true) -> false
                else -> defaultValue
            }
        } finally {
            lock.readLock().unlock()
        }
    }

    /**
     * Get debug mode switch.
     */
    val isDebug: Boolean
        get() = getBoolean(debugKey, false)
}
