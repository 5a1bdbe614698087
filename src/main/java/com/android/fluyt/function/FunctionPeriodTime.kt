/*
 * Holds a daily time window as a start and an end FunctionUnitTime, parsed from one string split
 * at TIME_SEPARATOR. isInPeriodTime then tests whether a given time falls inside the window.
 * Before any parse, init sets the window to 0:00 through 23:59.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.beauty.shooting.girl.StringFog

class FunctionPeriodTime {

    var timeSource: String? = null
        private set

    private val mStartTime = FunctionUnitTime()
    private val mEndTime = FunctionUnitTime()

    /**
     * The end may equal the start, because after() also accepts equal times.
     */
    internal val isValidTime: Boolean
        get() = mStartTime.isValidTime && mEndTime.isValidTime && mEndTime.after(mStartTime)

    init {
        mStartTime.mHour = 0
        mStartTime.mMinute = 0

        mEndTime.mHour = 23
        mEndTime.mMinute = 59
    }

    fun parseTime(timeSource: String): Boolean {
        // The raw source is kept even when parsing then fails.
        this.timeSource = timeSource
        if (TextUtils.isEmpty(timeSource)) {
            return false
        }

        var valid = false
        // Only the first separator splits the string, and both halves are parsed even if the first
        // fails. A failed half resets that end to -1, which makes isValidTime false.
        val separateIndex = timeSource.indexOf(TIME_SEPARATOR)
        if (separateIndex != -1 && separateIndex + 1 <= timeSource.length) {
            val startSuccess = mStartTime.parseTime(timeSource.substring(0, separateIndex))
            val endSuccess = mEndTime.parseTime(timeSource.substring(separateIndex + 1))
            valid = startSuccess && endSuccess
        }

        return valid
    }

    override fun toString(): String {
        return if (TLog.DBG) "$mStartTime-$mEndTime" else ""
    }

    /**
     * Both bounds are inclusive. With a window of 8:00 to 20:00, both 8:00 and 20:00 are inside
     * but 20:01 is not. Null, or an invalid window, gives false.
     */
    internal fun isInPeriodTime(time: FunctionUnitTime?): Boolean {
        return if (time == null) {
            false
        } else isValidTime && time.after(mStartTime) && mEndTime.after(time)
    }

    companion object {
        private var TIME_SEPARATOR = StringFog.decrypt("")
    }
}
