/*
 * Marks a device as suspicious when its build tags contain test-keys or when any of the listed su
 * or Superuser paths exists.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.os.Build
import java.io.File

object RootChecker {

    private val suPaths = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")

    fun isSuspicious(context: Context): Boolean {
        if (Build.TAGS?.contains("test-keys") == true) return true
        return suPaths.any { File(it).exists() }
    }
}
