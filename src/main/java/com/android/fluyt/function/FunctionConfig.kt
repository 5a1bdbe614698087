/*
 * Holds one display rule parsed from JSON and answers whether a given moment falls inside it.
 * parseJson fills a repeat interval in seconds, a daily show limit, a set of allowed weekdays
 * numbered Monday = 1 to Sunday = 7, and a list of time-of-day periods. isShowable then requires
 * the moment to fall inside one of those periods and on one of those weekdays. The interval and
 * limit are only read back through intervalToMillis and getDailyLimit by the caller that tracks
 * past shows, while one Calendar and one FunctionUnitTime in the companion are shared by every
 * instance and overwritten on each check.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.beauty.shooting.girl.StringFog
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.TimeUnit

class FunctionConfig {

    companion object {
        /**
         * Keys looked up in the config JSON; KEY_CONFIG_TYPE and KEY_APP_LIST can be read from
         * outside but are only set here.
         */
        private var KEY_SUPPORT_WEEKDAY = StringFog.decrypt("")
        var KEY_CONFIG_TYPE = StringFog.decrypt("")
            private set
        private var KEY_INTERVAL = StringFog.decrypt("")
        private var KEY_TIME = StringFog.decrypt("")
        private var KEY_CONFIG_DAILY_LIMIT = StringFog.decrypt("")
        var KEY_APP_LIST = StringFog.decrypt("")
            private set
        private val TAG = FunctionConfigManager.TAG

        /**
         * A value of -1 means "none": intervalToMillis turns it into 0 ms and getDailyLimit into
         * Integer.MAX_VALUE.
         */
        private var INVALID_VALUE = -1

        /**
         * Calendar.getInstance uses the default time zone, so periods and weekdays are judged in
         * local time.
         */
        private val CALENDAR = Calendar.getInstance()
        private val CURRENT_TIME = FunctionUnitTime()

        /**
         * Drops trailing empty pieces, then keeps only whole numbers from 1 to 7. Pieces "1", "9"
         * and "x" yield [1]: 9 is out of range and is skipped silently, while "x" is logged and
         * skipped.
         */
        private fun convertWeekDays(daysStr: String): List<Int> {
            val weekDays = daysStr.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val daysList = ArrayList<Int>()
            for (dayStr in weekDays) {
                try {
                    val day = dayStr.toInt()
                    if (day in 1..7) {
                        daysList.add(day)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

            }
            return daysList
        }
    }

    /**
     * Seconds between shows; optInt gives 0 when the key is missing.
     */
    private var interval = 0L
    /**
     * Shows allowed per day; Integer.MAX_VALUE when the key is missing.
     */
    private var dailyLimit = 0
    private val mTimes = ArrayList<FunctionPeriodTime>()
    private val weekDays = HashSet<Int>()

    /**
     * Converts seconds to milliseconds, so 90 becomes 90000; -1 becomes 0, which enforces no gap.
     */
    val intervalToMillis: Long
        get() = if (interval == INVALID_VALUE.toLong()) {
            0
        } else TimeUnit.SECONDS.toMillis(interval)

    /**
     * Null input leaves every field unchanged.
     */
    fun parseJson(jsonObject: JSONObject?) {
        if (jsonObject == null) {
            return
        }
        interval = jsonObject.optInt(KEY_INTERVAL).toLong()
        // The allowed days are the union of every app entry's list, and an entry that is not an
        // object is logged and skipped. weekDays is never cleared, so a second parse adds to the
        // days from the first.
        val array = jsonObject.optJSONArray(KEY_APP_LIST)
        if (array != null) {
            val length = array.length()
            for (i in 0 until length) {
                try {
                    val weekDayStrforApp = array.getJSONObject(i).optString(KEY_SUPPORT_WEEKDAY)
                    weekDays.addAll(convertWeekDays(weekDayStrforApp))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        } else {
            // Without an app list, every day of the week is allowed.
            weekDays.add(1)
            weekDays.add(2)
            weekDays.add(3)
            weekDays.add(4)
            weekDays.add(5)
            weekDays.add(6)
            weekDays.add(7)
        }

        dailyLimit = jsonObject.optInt(KEY_CONFIG_DAILY_LIMIT, Integer.MAX_VALUE)
        val times = jsonObject.optString(KEY_TIME)
        // Periods are replaced only when a time string is present; otherwise earlier periods stay.
        // Pieces that FunctionPeriodTime marks invalid are dropped, and with mTimes empty
        // isShowable always returns false.
        if (!TextUtils.isEmpty(times)) {
            mTimes.clear()
            val splitPeriodTimes = times.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (time in splitPeriodTimes) {
                val periodTime = FunctionPeriodTime()
                periodTime.parseTime(time)
                if (periodTime.isValidTime) {
                    mTimes.add(periodTime)
                }
            }
        }
    }

    fun getDailyLimit(): Int = if (dailyLimit == FunctionConfig.INVALID_VALUE) Integer.MAX_VALUE else dailyLimit

    /**
     * Returns the first period containing the hour and minute of timeMillis, or null when there is
     * none.
     */
    private fun inPeriodTime(timeMillis: Long): FunctionPeriodTime? {
        val currentTime = updateCurrentTime(timeMillis)
        for (time in mTimes) {
            if (time.isInPeriodTime(currentTime)) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes)
                }
                return time
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + currentTime + StringFog.decrypt("") + mTimes)
        }
        return null
    }

    /**
     * Keeps only the hour (0-23) and the minute, so periods match by time of day regardless of
     * date; returns the shared CURRENT_TIME.
     */
    private fun updateCurrentTime(timeMillis: Long): FunctionUnitTime {
        CALENDAR.setTimeInMillis(timeMillis)
        val hour = CALENDAR.get(Calendar.HOUR_OF_DAY)
        val minute = CALENDAR.get(Calendar.MINUTE)
        CURRENT_TIME.mHour = hour
        CURRENT_TIME.mMinute = minute
        return CURRENT_TIME
    }

    fun isShowable(timeMillis: Long): Boolean {
        CALENDAR.setTimeInMillis(timeMillis)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 + 1 shifts it to
        // Monday = 1: Sunday 1 -> 7, Monday 2 -> 1, Saturday 7 -> 6. inPeriodTime resets CALENDAR
        // to the same millis, so the weekday read afterwards still belongs to timeMillis.
        return inPeriodTime(timeMillis) != null && inSupportWeek((CALENDAR.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)
    }

    private fun inSupportWeek(week: Int): Boolean {
        for (supportDay in weekDays) {
            if (supportDay == week) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt("") + week + StringFog.decrypt("") + weekDays)
                }
                return true
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + week + StringFog.decrypt("") + weekDays)
        }
        return false
    }

}
