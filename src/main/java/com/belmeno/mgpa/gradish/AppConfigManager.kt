/*
 * Holds the app's domain behind a read-write lock. initialize reads a domain from manifest
 * metadata once, and setOverrideDomain can replace it at runtime. getDomain returns the override
 * when it is non-empty and the metadata value otherwise.
 */
package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

object AppConfigManager {
    private val logTag = ConfigConstants.TAG + "_AppConfig"
    private val lock = ReentrantReadWriteLock()
    private val cache = mutableMapOf<Any, Any>()
    private var overrideDomain: String? = null
    private var metaDomain: String? = null

    private val metaDomainKey = ConfigConstants.prefix + ".Domain"

    /**
     * Returns null instead of throwing when the metadata lookup fails, so callers only need a null
     * check.
     */
    fun readMetaString(key: String): String? {
        return try {
            AppUtil.getMetaString(key)
        } catch (e: Exception) {
            LogUtil.w(logTag, "Failed to get manifest meta string: $key")
            null
        }
    }

    fun initialize(): Boolean {
        return lock.writeLock().withLock {
            try {
                metaDomain = readMetaString(metaDomainKey)
                LogUtil.i(logTag, "App config manager initialized, meta domain: $metaDomain")
                true
            } catch (e: Exception) {
                LogUtil.e(logTag, "Failed to initialize app config manager")
                false
            }
        }
    }

    fun getDomain(): String? {
        return lock.read {
            // Null and empty string both fall back to metaDomain, so setOverrideDomain(null) or ""
            // clears the override.
            if (overrideDomain.isNullOrEmpty()) metaDomain else overrideDomain
        }
    }
    fun setOverrideDomain(domain: String?) {
        lock.writeLock().withLock { overrideDomain = domain }
    }
}
