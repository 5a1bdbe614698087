/*
 * Holds a sorted list of daily TimeWindow ranges, an on/off flag and a count limit. These are
 * built either from a TestAutoCacheConfig or from an AdSpaceConfig's separator-joined rbTime
 * string and numeric rbLimit text. Entries that TimeWindow rejects are logged and dropped. Sorting
 * by start time lets both lookups scan in order and take the first match, rolling over to the
 * earliest window shifted by one day when none fits today.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.http.AdSpaceConfig
import java.util.concurrent.TimeUnit

/**
 * auto cache schedule by time
 */
class AutoCacheSchedule {

    /**
     * Both constructors sort this list ascending by start minute, and the lookups rely on that
     * order.
     */
    private val intervals = arrayListOf<TimeWindow>()
    var isAutoCache = false
    /**
     * Stays 0 when rbLimit is empty or not a number.
     */
    var limit = 0

    internal constructor(config: TestAutoCacheConfig) {
        isAutoCache = config.autoCache
        config.intervals?.forEach {
            try {
                intervals.add(TimeWindow(it))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        intervals.sort()
        limit = config.limit
    }

    constructor(adConfig: AdSpaceConfig) {
        isAutoCache = adConfig.autoCache
        // dropLastWhile removes trailing empty pieces left by a trailing separator, before each
        // piece is parsed.
        adConfig.rbTime?.split(StringFog.decrypt("").toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.forEach {
            try {
                intervals.add(TimeWindow(it))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        intervals.sort()
        val rbLimit = adConfig.rbLimit
        if (!TextUtils.isEmpty(rbLimit)) {
            try {
                limit = rbLimit!!.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * check had next time window
     *
     * @param now in millis
     * @return array:
     *  array[0] window start millis
     *  array[1] window end millis
     */
    fun findNextWindow(now: Long): LongArray? {
        if (intervals.isEmpty()) {
            return null
        }
        val array = LongArray(2)
        intervals.forEach {
            // With windows 08:00-10:00 and 14:00-16:00: at 09:00 the first one contains now,
            // giving [now, 10:00 today]; at 11:00 the second is still ahead, giving [14:00,
            // 16:00]; at 17:00 nothing matches, so tomorrow's 08:00-10:00 is returned.
            if (it.isBeforeStart(now)) {
                array[0] = it.startMillis
                array[1] = it.endMillis
                return array
            } else if(it.isWithin(now)) {
                array[0] = now
                array[1] = it.endMillis
                return array
            }
        }
        // add one day millis
        val first = intervals[0]
        // startMillis and endMillis describe today, so adding one day gives the first window's
        // range for tomorrow.
        val dayMillis = TimeUnit.DAYS.toMillis(1)
        array[0] = first.startMillis + dayMillis
        array[1] = first.endMillis + dayMillis
        return array
    }

    /**
     * check had next today's time window
     *
     * @param now in millis
     * @return array:
     *  array[0] window start millis
     *  array[1] window end millis
     */
    fun findTodayWindow(now: Long): LongArray? {
        if (intervals.isEmpty()) {
            return null
        }
        val array = LongArray(2)
        // Unlike findNextWindow, a window that already contains now is not returned; only windows
        // starting later today count, otherwise tomorrow's first window is used.
        intervals.forEach {
            if (it.isBeforeStart(now)) {
                array[0] = it.startMillis
                array[1] = it.endMillis
                return array
            }
        }
        // add one day millis
        val first = intervals[0]
        val dayMillis = TimeUnit.DAYS.toMillis(1)
        array[0] = first.startMillis + dayMillis
        array[1] = first.endMillis + dayMillis
        return array
    }

}
