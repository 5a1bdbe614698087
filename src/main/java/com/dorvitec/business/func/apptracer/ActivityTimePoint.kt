/*
 * Stamps a tag with SystemClock.elapsedRealtime, which wall-clock changes don't affect, and with
 * currentTimeMillis. createOrReset refills an instance it is given instead of allocating a new
 * one.
 */
package com.dorvitec.business.func.apptracer

import android.os.SystemClock

/** When (clock and wall time) the app passed a point at an activity. */
class ActivityTimePoint {
    var activityName: String? = null
    var elapsedRealtime = 0L
    var timeStamp = 0L

    companion object {
        fun createOrReset(old: ActivityTimePoint?, tag: String?): ActivityTimePoint =
            (old ?: ActivityTimePoint()).apply {
                activityName = tag
                elapsedRealtime = SystemClock.elapsedRealtime()
                timeStamp = System.currentTimeMillis()
            }
    }
}
