/*
 * Tracks how long the app's activities spend in the background and, on Android 15 and later, fires
 * a timeout once background time within the last 24 hours uses up a configurable budget. The
 * object registers itself for lifecycle callbacks on first use. It records each pause time and, on
 * resume, stores the finished background interval keyed by the resume time. On pause it subtracts
 * the stored history from the budget and schedules a coroutine that notifies listeners when the
 * remainder runs out, and resume cancels that coroutine. checkDataSyncTimeout gives the same
 * answer on demand, and handleServicesTimeout latches the timed-out state until the next resume.
 */
package com.belmeno.mgpa.toolkit.util

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground Service management utility for Android 15 Data Sync FGS
 */
object ForegroundServiceUtil : Application.ActivityLifecycleCallbacks {
    private const val TAG = "ForegroundServiceUtil"

    // 异常处理器，捕获协程中的异常防止崩溃
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        LogUtil.e(TAG, "Coroutine error: ${throwable.message}")
    }

    /**
     * The SupervisorJob keeps one failing timeout job from cancelling the scope; once cleanup
     * cancels the scope, later launches in onActivityPaused start already cancelled and never
     * notify.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + exceptionHandler)

    /**
     * Listener for Data Sync FGS timeout
     */
    interface OnForegroundServiceTimeoutListener {
        /**
         * Called when the Data Sync FGS timeout occurs in background
         */
        fun onForegroundServiceTimeout()
    }

    // Data Sync state
    @Volatile
    private var isForeground = false

    /**
     * Pause timestamp in milliseconds; 0 means no background period is open, which
     * onActivityResumed and checkDataSyncTimeout both test.
     */
    @Volatile
    private var dataSyncStartTime = 0L

    private var dataSyncTimeoutJob: Job? = null
    /**
     * Copy-on-write, so handleServicesTimeout can iterate on the coroutine thread while other
     * threads add or remove listeners.
     */
    private val dataSyncTimeoutListeners = CopyOnWriteArrayList<OnForegroundServiceTimeoutListener>()

    // 后台时长追踪：key=恢复时间戳，value=进入后台时间戳
    val dataSyncServerRunTimeMap = ConcurrentHashMap<Long, Long>()

    /**
     * Background budget in milliseconds, changed only through setTimeoutDuration.
     */
    @Volatile
    private var timeoutDuration: Long = 18000000L

    /**
     * Data Sync FGS超时状态
     * >0: 超时时间戳（毫秒）, -1: 未超时
     */
    @Volatile
    var dataSyncServiceTimeoutTime = -1L

    @Volatile
    var mediaProcessingTimeoutTime = -1L

    @Volatile
    private var isDataSyncTimeout = false

    const val MILLIS_24_HOUR = 24 * 3600 * 1000L

    /**
     * Runs on first access to the object, so lifecycle events before that are not seen; the app
     * context must be an Application or the cast throws.
     */
    init {
        // 监听Activity生命周期
        val app = AppUtil.getAppContext() as Application
        app.registerActivityLifecycleCallbacks(this)
    }

    /**
     * 移除Data Sync超时监听器
     */
    fun removeDataSyncTimeoutListener(listener: OnForegroundServiceTimeoutListener) {
        dataSyncTimeoutListeners.remove(listener)
    }

    /**
     * 添加Data Sync超时监听器
     */
    fun addDataSyncTimeoutListener(listener: OnForegroundServiceTimeoutListener) {
        dataSyncTimeoutListeners.add(listener)
    }

    /**
     * Activity暂停（进入后台）
     * 重置Data Sync计时，并启动超时检测协程
     */
    override fun onActivityPaused(activity: Activity) {
        LogUtil.i(TAG, "Activity paused")
        isForeground = false
        dataSyncStartTime = System.currentTimeMillis() // 记录进入后台的时间戳

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // 计算历史后台时长（24小时内的timeout间隔）
                var timeoutMillis = calculateHistoryBgTime(dataSyncServerRunTimeMap)

                // 减去已经运行的时间（保持总额度不变）
                timeoutMillis = timeoutDuration - timeoutMillis
                // Example: a budget of 18000000 with history intervals of 3000000 and 2000000
                // leaves 13000000, so the job waits 13000000 ms; if history already equals or
                // exceeds the budget, listeners are notified at once on this thread.
                if (timeoutMillis > 0) {
                    dataSyncTimeoutJob = scope.launch {
                        try {
                            delay(timeoutMillis)
                            handleServicesTimeout() // 触发超时通知
                        } catch (e: CancellationException) {
                            // 协程被取消（可能是App回到前台）
                        } catch (e: Exception) {
                            LogUtil.e(TAG, "DataSync job error: ${e.message}")
                        }
                    }
                } else {
                    handleServicesTimeout()
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "Launch job error: ${e.message}")
            }
        }
    }

    /**
     * Activity恢复（回到前台）
     * 取消Data Sync超时任务，重置计时
     */
    override fun onActivityResumed(activity: Activity) {
        LogUtil.i(TAG, "Activity resumed")

        // 取消超时任务
        dataSyncTimeoutJob?.cancel()
        // Cleared here so the next checkDataSyncTimeout recomputes instead of returning the
        // latched result.
        isDataSyncTimeout = false

        // 记录本次后台时长（恢复时间戳 -> 进入后台时间戳）
        val timestamp = System.currentTimeMillis()
        // A resume without a prior pause records nothing; two resumes in the same millisecond
        // share a key, and the second overwrites the first.
        if (dataSyncStartTime > 0) {
            dataSyncServerRunTimeMap[timestamp] = dataSyncStartTime
        }

        dataSyncStartTime = 0L

        // 重置所有超时状态
        dataSyncServiceTimeoutTime = -1L
        mediaProcessingTimeoutTime = -1L

        isForeground = true
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * 设置Data Sync超时时长
     *
     * @param time 超时时长（毫秒），范围(0, 6小时]，小于1小时会告警
     * @return true设置成功，false无效参数
     */
    fun setTimeoutDuration(time: Long): Boolean {
        // Accepts only values in (0, 21600000]; a rejected value leaves the current budget
        // unchanged.
        if (time <= 0L) {
            LogUtil.e(TAG, "Invalid duration: $time")
            return false
        }
        if (time > 21600000L) {
            LogUtil.e(TAG, "Duration too long: $time")
            return false
        }
        if (time < 60 * 60 * 1000L) {
            LogUtil.w(TAG, "Duration < 1h: $time")
        }

        timeoutDuration = time
        LogUtil.i(TAG, "Timeout: ${time.takeIf { it > 0 }?.let { it / 60000 } ?: 0}m")
        return true
    }

    /**
     * 检查Data Sync是否超时
     * @return true已超时
     */
    fun checkDataSyncTimeout(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return false
        }

        // 如果服务时间不为默认值，说明已经处理异常，直接返回之前的行为
        if (dataSyncServiceTimeoutTime > 0L && !isForeground) {
            return isDataSyncTimeout
        }

        if (isForeground) {
            return false
        }

        val currentTime = System.currentTimeMillis()
        // Adds the open background period to the stored intervals; for example, pausing 600000 ms
        // ago with 17500000 ms of history gives 18100000, which exceeds the default budget.
        var totalTime = if (dataSyncStartTime == 0L) 0L else currentTime - dataSyncStartTime

        // 计算历史累计后台时长
        val iterator = dataSyncServerRunTimeMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val resumeTime = entry.key
            val backgroundTime = entry.value

            // 清理24小时前的旧数据
            if (currentTime - resumeTime > MILLIS_24_HOUR) {
                // Entries are pruned by resume time, so an interval that ended within 24 hours
                // counts in full even if it began earlier.
                iterator.remove()
                continue
            }

            totalTime += (resumeTime - backgroundTime)
        }

        // 判断是否超过超时时长
        if (totalTime > timeoutDuration) {
            LogUtil.i(TAG, "DataSync timeout: ${totalTime.takeIf { it > 0 }?.let { it / 60000 } ?: 0}m")
            return true
        } else {
            // 未超时，重置状态
            dataSyncServiceTimeoutTime = -1L
            isDataSyncTimeout = false
        }
        return isDataSyncTimeout
    }

    /**
     * 计算24小时内的历史后台总时长
     */
    private fun calculateHistoryBgTime(runTimeMap: MutableMap<Long, Long>): Long {
        // Same pruning and summing as checkDataSyncTimeout, but without the open period; an
        // exception mid-iteration returns the partial sum.
        var totalBgTime: Long = 0
        try {
            val currentTime = System.currentTimeMillis()
            val iterator = runTimeMap.entries.iterator()

            while (iterator.hasNext()) {
                val entry = iterator.next()
                val resumeTime = entry.key // 恢复时间
                val backgroundTime = entry.value // 进入后台时间

                // 删除超过24小时的旧数据
                if (currentTime - resumeTime > MILLIS_24_HOUR) {
                    iterator.remove()
                    continue
                }

                // 累加后台时长
                totalBgTime += resumeTime - backgroundTime
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Calc history error: ${e.message}")
        }
        return totalBgTime
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // Cancelling the scope is permanent for this object, so no later pause can schedule a
        // timeout.
        try {
            // 取消协程
            dataSyncTimeoutJob?.cancel()
            // 取消作用域
            scope.cancel()
        } catch (e: Exception) {
            LogUtil.e(TAG, "Cleanup error: ${e.message}")
        }
    }

    /**
     * Data Sync FGS超时通知处理
     * 通知所有监听器并更新超时状态
     */
    fun handleServicesTimeout() {
        LogUtil.i(TAG, "DataSync timeout triggered")
        // Listeners are called in turn on the caller's thread, which is a Default-dispatcher
        // thread when the timer fires; an exception from one listener is logged and does not stop
        // the rest.
        for (listener in dataSyncTimeoutListeners) {
            try {
                listener.onForegroundServiceTimeout()
            } catch (e: Exception) {
                LogUtil.e(TAG, "Listener fail: ${e.message}")
            }
        }
        // Set after notifying. A value greater than 0 makes checkDataSyncTimeout return the stored
        // result while in the background.
        dataSyncServiceTimeoutTime = System.currentTimeMillis()
        isDataSyncTimeout = true
    }
}
