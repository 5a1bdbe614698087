/*
 * Stores an hour and a minute of the day, parsed from a string split at SEPARATOR. A value of -1
 * in either field marks the time invalid, and after() orders two times by hour and then by minute.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.beauty.shooting.girl.StringFog

class FunctionUnitTime {
    internal var mHour = INVALID_VALUE
    internal var mMinute = INVALID_VALUE

    val isValidTime: Boolean
        get() = mHour != INVALID_VALUE && mMinute != INVALID_VALUE

    fun parseTime(timeSource: String): Boolean {
        if (TextUtils.isEmpty(timeSource)) {
            return false
        }

        // Only the first separator splits. If there is none, the fields are not reassigned here,
        // and the range check below judges whatever they already hold.
        val separateIndex = timeSource.indexOf(SEPARATOR)
        if (separateIndex != -1 && separateIndex + 1 <= timeSource.length) {
            val hourString = timeSource.substring(0, separateIndex)
            val minuteString = timeSource.substring(separateIndex + 1)
            // A part that is not a number throws, and both fields are then reset together so that
            // neither is left half parsed.
            try {
                mHour = hourString.toInt()
                mMinute = minuteString.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                mHour = INVALID_VALUE
                mMinute = INVALID_VALUE
            }
        }

        // Hours must be 0–23 and minutes 0–59. For example, hour 24 with minute 0 parses but fails
        // this check, so both fields become -1 and false is returned.
        return if (mHour != INVALID_VALUE && mMinute != INVALID_VALUE && mHour >= 0 && mMinute >= 0 && mHour < 24 && mMinute < 60) {
            true
        } else {
            mHour = INVALID_VALUE
            mMinute = INVALID_VALUE
            false
        }
    }

    override fun toString(): String {
        return if (TLog.DBG) "$mHour$SEPARATOR$mMinute" else ""
    }

    /**
     * Means "not earlier than": 9:30 against 9:30 gives true, 10:05 against 9:30 gives true, and
     * 9:10 against 9:30 gives false. A null argument gives false.
     */
    fun after(time: FunctionUnitTime?): Boolean {
        return if (time == null) {
            false
        } else mHour > time.mHour || mHour >= time.mHour && mMinute >= time.mMinute
    }

    companion object {
        private var SEPARATOR = StringFog.decrypt("")

        private var INVALID_VALUE = -1
    }

}
