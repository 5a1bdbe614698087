/*
 * Counts auto-cache requests per placement over a sliding 24-hour window. The request times are
 * stored as a JSON array string in the settings. Every read drops times older than a day, and
 * increment writes back the remaining list plus the new time. The stored record therefore holds
 * only times within a day of the last increment.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.Clock
import org.json.JSONArray
import org.json.JSONException

/**
 * Auto-cache requests of the last day per placement, kept in the settings' auto-cache record.
 */
class RequestCounter {

    private fun recentRequests(placementId: Int): ArrayList<Long> {
        val times = ArrayList<Long>()
        // With no settings or no stored record, the list is empty and the count is 0.
        val record = ArmadaManager.sSettings?.getAutoCacheRecord(placementId) ?: return times
        try {
            val array = JSONArray(record)
            val since = Clock.now() - DAY_MILLIS
            for (i in 0 until array.length()) {
                val time = array.getLong(i)
                // The comparison is strict, so a time exactly one day old is dropped.
                if (time > since) {
                    times.add(time)
                }
            }
        } catch (e: JSONException) {
            // A malformed record keeps the times parsed before the error, and the next increment
            // overwrites the record with only those.
            e.printStackTrace()
        }
        return times
    }

    fun count(placementId: Int): Int = recentRequests(placementId).size

    fun increment(placementId: Int) {
        val times = recentRequests(placementId)
        times.add(Clock.now())
        ArmadaManager.sSettings?.setAutoCacheRecord(placementId, JSONArray(times).toString())
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
