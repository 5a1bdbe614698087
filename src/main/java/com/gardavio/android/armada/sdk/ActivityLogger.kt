/*
 * Records activity lifecycle events into an in-memory JSON array and hands the whole log to the
 * SDK's data collector when report is called. Each lifecycle callback goes through recordEvent,
 * which appends one event object with time offsets from this logger's construction. Nothing in
 * this class removes entries, so every report sends all events recorded so far.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.os.SystemClock
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.Clock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ActivityLogger {

    /**
     * Starts at -1 so the first onActivityStarted brings it to 0; after three starts it is 2.
     */
    private var stepIndex = -1

    fun getStepIndex() = stepIndex

    private val createdAtMillis = Clock.currentTimeMillis()

    fun getCreatedAtString() = createdAtMillis.toString()

    /**
     * Monotonic baseline taken at construction, so elapsed spans are unaffected by wall-clock
     * changes.
     */
    private val startElapsedMillis = SystemClock.elapsedRealtime()

    private val records = JSONArray()

    fun onActivityStarted(activity: Activity) {
        // The counter is bumped after the event is recorded, so it does not change what gets
        // logged.
        recordEvent(Event.ON_START, activity)
        stepIndex++
    }

    fun onActivityResumed(activity: Activity) {
        recordEvent(Event.ON_RESUME, activity)
    }

    fun onActivityPaused(activity: Activity) {
        recordEvent(Event.ON_PAUSE, activity)
    }

    fun onActivityStopped(activity: Activity) {
        recordEvent(Event.ON_STOP, activity)
    }

    /**
     * Does nothing when no collector is registered. The same map goes to both the regular and the
     * internal recording calls, and it holds the creation time both as a number and as a string.
     */
    fun report() {
        if (ArmadaManager.sDataCollect != null) {
            val data = HashMap<String, Any>()
            data[StringFog.decrypt("")] = createdAtMillis
            data[StringFog.decrypt("")] = getCreatedAtString()
            data[StringFog.decrypt("")] = records.toString()

            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), data)
        }
    }

    /**
     * Both offsets are measured from construction: created at wall time 1000 and called at 1250
     * gives sinceStartMillis 250, while sinceBootMillis measures the same span with
     * elapsedRealtime.
     */
    private fun recordEvent(ev: String, activity: Activity) {
        val event = ActivityEvent(
            activityName = activity.javaClass.name,
            activityHash = activity.hashCode(),
            event = ev,
            sinceStartMillis = Clock.currentTimeMillis() - createdAtMillis,
            sinceBootMillis = SystemClock.elapsedRealtime() - startElapsedMillis
        )
        // A JSONException while building one event drops only that event, and the entries already
        // in the array are kept.
        try {
            records.put(event.toJson())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Immutable snapshot of one lifecycle event; activityHash tells apart two instances of the
     * same activity class.
     */
    private class ActivityEvent constructor(
        private val activityName: String,
        private val activityHash: Int,
        private val event: String,
        private val sinceStartMillis: Long,
        private val sinceBootMillis: Long
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put(StringFog.decrypt(""), activityName)
            json.put(StringFog.decrypt(""), activityHash)
            json.put(StringFog.decrypt(""), event)
            json.put(StringFog.decrypt(""), sinceStartMillis)
            json.put(StringFog.decrypt(""), sinceBootMillis)
            return json
        }
    }

    /**
     * Event labels are computed once, when the object is first accessed.
     */
    private object Event {
        val ON_START = StringFog.decrypt("")
        val ON_RESUME = StringFog.decrypt("")
        val ON_PAUSE = StringFog.decrypt("")
        val ON_STOP = StringFog.decrypt("")
    }
}
