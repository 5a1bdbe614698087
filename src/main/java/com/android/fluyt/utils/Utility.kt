/*
 * Finds the current process's name through ActivityManager, which tells the main process apart
 * from named ones.
 */
package com.android.fluyt.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object Utility {

    // the part after ':' of the process name, or the package for the main process
    @JvmStatic
    fun getCurrentProcessShortName(context: Context): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val pid = Process.myPid()
        // Null when there is no service, no process list or no entry for this pid. A name without
        // ':' comes back whole, so app:push gives push and app gives app.
        val name = manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: return null
        return name.substringAfter(':')
    }
}
