/*
 * Records the timing and error details of one material request so they can be flattened into a map
 * once. A companion list holds registered trackers, and a lookup by space returns the first one
 * not yet flattened. Calling toDataMap marks a tracker as sent, so later lookups skip it.
 */
package com.gardavio.android.armada.api

import com.beauty.shooting.girl.StringFog

open class MaterialTracker {
    var materialSpace = 0

    var placement = ""

    var requestTime = 0L
    var fillTime = 0L
    var impressionTime = 0L
    @JvmField
    var errorTime = 0L
    @JvmField
    var errorReason = ""
    @JvmField
    var dataPath = ""
    var sent = false
    var timeout = false
    var extraData:HashMap<String,Any> = HashMap(0)

    fun setErrorTime(time: Long) { errorTime = time }
    fun setErrorReason(reason: String) { errorReason = reason }
    fun getDataPath() = dataPath

    fun toDataMap(): HashMap<String, Any> {
        val dataMap = HashMap<String, Any>()
        dataMap[StringFog.decrypt("")] = materialSpace
        dataMap[StringFog.decrypt("")] = placement
        dataMap[StringFog.decrypt("")] = requestTime
        dataMap[StringFog.decrypt("")] = fillTime
        dataMap[StringFog.decrypt("")] = impressionTime
        dataMap[StringFog.decrypt("")] = errorTime
        dataMap[StringFog.decrypt("")] = errorReason
        // putAll runs after the fixed fields, so any extraData key equal to a fixed key replaces
        // that fixed value.
        dataMap.putAll(extraData)
        // Once this is set, getMaterialTracker for the same space skips this tracker, even if the
        // caller never uses the returned map.
        sent = true
        return dataMap
    }

    companion object {
        private val materialTrackers = mutableListOf<MaterialTracker>()

        fun addMaterialTracker(tracker:MaterialTracker) {
            materialTrackers.add(tracker)
        }

        /**
         * Scans in insertion order and returns the first unsent tracker for the space. Returns
         * null when nothing matches, including when every matching tracker has already been sent.
         */
        fun getMaterialTracker(materialSpace:Int):MaterialTracker? {
            materialTrackers.forEach { tracker ->
                if (tracker.materialSpace == materialSpace && !tracker.sent) {
                    return tracker
                }
            }
            return null
        }
    }
}
