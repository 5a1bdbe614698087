/*
 * Turns events into per-hour counts. A count is reported only when an event arrives in a later
 * hour, so the last hour's counts stay unsent until the next event.
 */
package com.android.fluyt.sdk

import android.text.format.DateUtils
import com.android.fluyt.api.IFluytAssist
import com.beauty.shooting.girl.StringFog

class HourlyDP {

    /**
     * Zero until the first count, so the first event always starts a new hour with an empty map.
     */
    private var mHour = 0L
    private val mCounts = HashMap<String, Any?>()

    // counts the data points of the current hour; the first one of a new hour hands the last hour's counts to the assist
    @Synchronized
    fun count(assist: IFluytAssist, event: String) {
        // Whole hours since the epoch: 7,200,000 ms is hour 2, and every time up to 10,799,999 ms
        // stays in hour 2.
        val hour = System.currentTimeMillis() / DateUtils.HOUR_IN_MILLIS
        if (hour != mHour) {
            if (mCounts.isNotEmpty()) {
                // A copy is sent, so clearing the map below does not empty what the assist
                // received.
                assist.recordData(StringFog.decrypt(""), HashMap(mCounts))
            }
            mHour = hour
            mCounts.clear()
        }
        // Counts are Ints; an event seen three times within one hour is reported as 3.
        mCounts[event] = (mCounts[event] as? Int ?: 0) + 1
    }
}
