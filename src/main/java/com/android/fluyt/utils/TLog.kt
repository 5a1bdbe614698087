/*
 * Writes info logs to logcat; i logs whether or not DBG is set.
 */
package com.android.fluyt.utils

import android.util.Log

object TLog {

    @JvmField
    var DBG = false

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
