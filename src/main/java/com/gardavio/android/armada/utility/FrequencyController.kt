/*
 * Tracks shows and clicks for each sid, keeping both counts and a timestamp in one private
 * SharedPreferences file. Each key is the sid plus a fixed suffix. shouldShow blocks further shows
 * once shows exceed clicks by maxDifference or more. It stamps the time of the first blocked check
 * and clears everything on a blocked check made three or more days later. recordShow counts a show
 * only when shouldShow allows it, while recordClick always counts; both first shrink large counts
 * through trimCounts.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.beauty.shooting.girl.StringFog
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * FrequencyController
 * 用于控制展现和点击的频率
 *
 * 规则1: 如果展现次数比点击次数多出3次及以上，则终止展现
 * 规则2: 终止展现期间，距上次记录的时间超过3天则重置读数
 */
class FrequencyController private constructor(context: Context) {

    companion object {

        private const val DEBUG = false

        private var prefsName = StringFog.decrypt("")

        @JvmField
        val prefix = StringFog.decrypt("")

        private var showCountSuffix = StringFog.decrypt("")
        private var clickCountSuffix = StringFog.decrypt("")

        private var timeSuffix = StringFog.decrypt("")

        private var cleanupThreshold = 100
        private var cleanupAmount = 70

        /**
         * Shows minus clicks at or above this blocks showing; with 3, five shows and two clicks is
         * blocked.
         */
        private var maxDifference = 3

        private var instance: FrequencyController? = null

        private val tag = FrequencyController::class.java.simpleName

        private val resetIntervalMillis = TimeUnit.DAYS.toMillis(3L)

        /**
         * Later calls return the same instance and ignore their context argument; preferences come
         * from the first caller's application context.
         */
        @JvmStatic
        fun obtain(context: Context): FrequencyController {
            if (instance == null) {
                synchronized(FrequencyController::class.java) {
                    if (instance == null) {
                        instance = FrequencyController(context)
                    }
                }
            }

            return instance ?: throw NullPointerException()
        }

        private fun appendShowSuffix(prefix: String): String {
            return "$prefix$showCountSuffix"
        }

        private fun appendClickSuffix(prefix: String): String {
            return "$prefix$clickCountSuffix"
        }

        private fun appendTimeSuffix(prefix: String): String {
            return "$prefix$timeSuffix"
        }

    }

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(prefsName,
        Context.MODE_PRIVATE)

    fun recordShow(sid: String) {
        val showCount = getShowCount(sid)
        val clickCount = getClickCount(sid)

        if (DEBUG) {
            Log.i(tag, "${StringFog.decrypt("")}$sid${StringFog.decrypt("")}$showCount${StringFog.decrypt("")}$clickCount")
        }

        // shouldShow may reset the counts here; when it refuses, nothing is recorded, so blocked
        // shows never widen the gap.
        if (!shouldShow(sid)) {
            return
        }

        trimCounts(sid, showCount, clickCount)

        // Re-reads the count because trimCounts may have lowered it.
        setShowCount(sid, getShowCount(sid) + 1)
    }

    // 两个计数都达到阈值时，同时减去相同的量，差值保持不变
    private fun trimCounts(sid: String, showCount: Int, clickCount: Int) {
        var shows = showCount
        var clicks = clickCount
        val min = shows.coerceAtMost(clicks)

        if (DEBUG) {
            Log.i(tag, "${StringFog.decrypt("")}$shows${StringFog.decrypt("")}$clicks")
        }

        // For example, 102 shows and 100 clicks become 32 and 30, keeping the difference of 2.
        if (min >= cleanupThreshold) {
            shows -= cleanupAmount
            clicks -= cleanupAmount

            setShowCount(sid, shows)
            setClickCount(sid, clicks)
        }
    }

    fun recordClick(sid: String) {
        val showCount = getShowCount(sid)
        val clickCount = getClickCount(sid)

        if (DEBUG) {
            Log.i(tag, "${StringFog.decrypt("")}$sid${StringFog.decrypt("")}$showCount${StringFog.decrypt("")}$clickCount")
        }

        // Clicks are counted even while blocked, which narrows the gap and can unblock shows
        // before the three-day reset.
        trimCounts(sid, showCount, clickCount)

        setClickCount(sid, getClickCount(sid) + 1)
    }

    fun shouldShow(sid: String): Boolean {
        val showCount = getShowCount(sid)
        val clickCount = getClickCount(sid)

        if (showCount - clickCount >= maxDifference) {
            if (DEBUG) {
                Log.i(tag, "${StringFog.decrypt("")}$sid")
            }

            val timestamp = getTimestamp(sid)
            val currentTimestamp = System.currentTimeMillis()

            // The reset happens during a blocked call, which still returns false; the next call
            // sees zero counts and returns true.
            if (timestamp > 0 && currentTimestamp - timestamp >= resetIntervalMillis) {
                setShowCount(sid, 0)
                setClickCount(sid, 0)

                setTimestamp(sid, 0)
            }

            // Only the first blocked check stores a time, so the three days are measured from it.
            if (timestamp <= 0) {
                setTimestamp(sid, currentTimestamp)
            }

            return false
        }

        if (DEBUG) {
            Log.i(tag, "${StringFog.decrypt("")}$sid${StringFog.decrypt("")}$showCount${StringFog.decrypt("")}$clickCount")
        }

        return true
    }

    fun getTimestamp(sid: String): Long {
        return prefs.getLong(appendTimeSuffix(sid), 0L)
    }

    fun setTimestamp(sid: String, timestamp: Long) {
        // commit writes synchronously, and each setter commits on its own, so a reset takes three
        // separate writes.
        prefs.edit().putLong(appendTimeSuffix(sid), timestamp).commit()
    }

    fun getShowCount(sid: String) = prefs.getInt(appendShowSuffix(sid), 0)

    fun setShowCount(sid: String, count: Int) {
        val key = appendShowSuffix(sid)

        if (DEBUG) {
            Log.i(tag, "${StringFog.decrypt("")}$key${StringFog.decrypt("")}$count")
        }

        prefs.edit().putInt(key, count).commit()
    }

    fun getClickCount(sid: String) = prefs.getInt(appendClickSuffix(sid), 0)

    fun setClickCount(sid: String, count: Int) {
        val key = appendClickSuffix(sid)

        if (DEBUG) {
            Log.i(tag, "${StringFog.decrypt("")}$key${StringFog.decrypt("")}$count")
        }

        prefs.edit().putInt(key, count).commit()
    }
}
