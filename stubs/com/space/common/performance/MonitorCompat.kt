// Stand-in for the maker's performance monitor (com.space.common.performance): counts created activities, tracks the foreground state and logs how long the app stayed resumed.
package com.space.common.performance

import android.app.Activity
import android.os.SystemClock
import android.util.Log

class MonitorCompat private constructor() {
    var createdActivities = 0
        private set
    var isForeground = false
        private set
    private var resumedAt = 0L

    fun onActivityCreated(activity: Activity) {
        createdActivities++
    }

    fun enterForeground() {
        isForeground = true
    }

    fun enterBackground() {
        isForeground = false
    }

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
