/*
 * Keeps the latest cache status per space id, and the last request duration per space, loader type
 * and placement, in concurrent maps. A missing entry reads as NONE or 0. recordAccess and
 * recordStart remove the entry, so a new cycle never reports a value left over from the previous
 * one.
 */
package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Last cache state of each space and the last request duration of each loader.
 */
object CacheStateRecorder {

    /**
     * Each status carries a fixed numeric code from 0 to 5, returned by getCacheStatus.
     */
    enum class CacheStatus(private val status: Int) {
        CACHE_STATUS_NONE(0),
        CACHE_STATUS_REQUESTING(1),
        CACHE_STATUS_SUCCESS(2),
        CACHE_STATUS_FAIL_NO_FILL(3),
        CACHE_STATUS_NO_CONFIG(4),
        CACHE_STATUS_FAIL_NO_REQUEST(5);

        fun getCacheStatus(): Int = status
    }

    private val statuses = ConcurrentHashMap<Int, CacheStatus>()

    /**
     * Triple compares by value, so the same space, type name and placement always reach the same
     * entry.
     */
    private val durations = ConcurrentHashMap<Triple<Int, String, String>, Long>()

    // A new cache check starts from no state.
    fun recordAccess(spaceId: Int) {
        statuses.remove(spaceId)
    }

    fun recordStatus(spaceId: Int, status: CacheStatus) {
        statuses[spaceId] = status
    }

    fun cacheStatusOf(spaceId: Int): CacheStatus = statuses[spaceId] ?: CacheStatus.CACHE_STATUS_NONE

    fun recordStart(spaceId: Int, typeName: String, placement: String) {
        durations.remove(Triple(spaceId, typeName, placement))
    }

    fun recordDuration(spaceId: Int, typeName: String, placement: String, millis: Long) {
        durations[Triple(spaceId, typeName, placement)] = millis
    }

    fun keyTime(spaceId: Int, typeName: String, placement: String): Long =
        durations[Triple(spaceId, typeName, placement)] ?: 0L
}
