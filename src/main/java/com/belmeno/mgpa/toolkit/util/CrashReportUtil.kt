/*
 * Reports caught throwables to a crash-report SDK that is located by reflection at runtime, so the
 * app runs whether or not the SDK is bundled. postInnerException first looks up the SDK class and
 * caches it once found, and later calls reuse that class. Each report sends the exception class
 * name, its toString, its full stack-trace text and the shared extra-info map.
 */
package com.belmeno.mgpa.toolkit.util

import java.io.PrintWriter
import java.io.StringWriter
import org.joor.Reflect

/**
 * 异常上报工具类
 */
object CrashReportUtil {

    private val _logger = Logger("CrashUtil")

    private var isCrashSightSDKValid = false

    /**
     * CrashReport类对象
     */
    private var sCrashReportClass: Class<*>? = null

    /**
     * CrashSight固定参数
     */
    private const val CLASS_FULL_NAME_CRASH_REPORT = "com.uqm.crashsight.crashreport.CrashReport"
    private const val METHOD_NAME_INIT = "initCrashReport"
    private const val METHOD_NAME_SET_SERVER_URL = "setServerUrl"
    private const val METHOD_NAME_SET_SET_USER_ID = "setUserId"
    private const val METHOD_NAME_POST_EXCEPTION = "postException"
    private const val METHOD_NAME_PUT_USER_DATA = "putUserData"

    /**
     * 额外信息
     */
    private val sExtraInfo: MutableMap<String, String> = mutableMapOf()

    /**
     * 检查SDK是否生效
     */
    private fun checkCrashSightIsValid(): Boolean {
        // A successful lookup stays cached for good, but a failed one is not cached, so every
        // later report retries the reflection and logs again.
        if (isCrashSightSDKValid) {
            return true
        } else {
            try {
                sCrashReportClass = Reflect.onClass(CLASS_FULL_NAME_CRASH_REPORT).get()
                if (sCrashReportClass != null) {
                    isCrashSightSDKValid = true
                    return true
                }
                _logger.error("check CrashSight error, please check the crashsight version!.")
            } catch (ex: Throwable) {
                _logger.error("check CrashSight exception, maybe the app haven't intergrated it!.")
            }
        }
        return false
    }

    /**
     * 输出堆栈信息
     */
    private fun getStackTrace(e: Throwable): String {
        var returnVal = ""
        try {
            // Both writers are closed by use; if printing fails, the empty string is returned
            // instead of a partial trace.
            StringWriter().use { sw ->
                PrintWriter(sw).use { pw ->
                    e.printStackTrace(pw)
                    returnVal = sw.toString()
                }
            }
        } catch (ex: Exception) {

        }
        return returnVal
    }

    /**
     * 上报异常信息到CrashSight
     */
    fun postInnerException(throwable: Throwable) {
        // Without the SDK the report is dropped, leaving only the log line written by the check.
        if (!checkCrashSightIsValid()) {
            return
        }
        try {
            // Any failure of the reflective call, such as a method signature the SDK does not
            // have, is logged and not rethrown.
            Reflect.onClass(sCrashReportClass)
                .call(
                    METHOD_NAME_POST_EXCEPTION,
                    4,
                    throwable.javaClass.name,
                    throwable.toString(),
                    getStackTrace(throwable),
                    sExtraInfo
                )
        } catch (ex: Throwable) {
            _logger.error("use CrashSight postException error.")
        }
    }

}
