// Stand-in for the maker's performance monitor (com.space.common.performance): logs how long the app stayed resumed; the other lifecycle hooks have nothing to keep.
package com.space.common.performance

import android.app.Activity
import android.os.SystemClock
import android.util.Log

class MonitorCompat private constructor() {
    private var resumedAt = 0L

    fun onActivityCreated(activity: Activity) {}

    fun enterForeground() {}

    fun enterBackground() {}

    fun monitorAppLagOnResume() {
        resumedAt = SystemClock.elapsedRealtime()
    }

    fun monitorAppLagOnPause() {
        if (resumedAt > 0) Log.d("MonitorCompat", "resumed for " + (SystemClock.elapsedRealtime() - resumedAt) + " ms")
        resumedAt = 0
    }

    companion object {
        private val sIns = MonitorCompat()

        @JvmStatic
        fun get() = sIns
    }
}
