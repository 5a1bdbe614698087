/*
 * Parses a daily time range from text holding two hour:minute pairs split by decoded separators.
 * It then answers where an instant falls relative to that range, using the default zone's raw
 * offset. The constructor throws IllegalArgumentException when a part count is not two, and toInt
 * throws NumberFormatException, a subclass, for non-numeric parts. startMillis and endMillis
 * re-read the clock on each access, so they always describe today, and compareTo orders windows by
 * start time.
 */
package com.gardavio.android.armada.sdk

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.Clock
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class TimeWindow @Throws(IllegalArgumentException::class) constructor(private val source: String) : Comparable<TimeWindow> {

    private val startHour: Int
    private val startMinute: Int
    private val endHour: Int
    private val endMinute: Int

    init {
        val parts = source.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        require(parts.size == 2) { StringFog.decrypt("") }
        val startParts = parts[0].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val endParts = parts[1].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        require(startParts.size == 2 && endParts.size == 2) { StringFog.decrypt("") }
        startHour = startParts[0].toInt()
        startMinute = startParts[1].toInt()
        endHour = endParts[0].toInt()
        endMinute = endParts[1].toInt()
    }

    /**
     * [00:00 - 24:00), in millis(today)
     */
    val startMillis: Long
        get() {
            // Adding rawOffset makes the modulo cut at local midnight, and subtracting it again
            // returns UTC millis. For example, at +2h and local 13:30, truncation yields local
            // midnight, and a startHour of 8 gives local 08:00. Daylight saving is not included in
            // rawOffset.
            val now = Clock.currentTimeMillis() + TimeZone.getDefault().rawOffset
            return now - now % TimeUnit.DAYS.toMillis(1) + TimeUnit.HOURS.toMillis(startHour.toLong()) + TimeUnit.MINUTES.toMillis(startMinute.toLong()) - TimeZone.getDefault().rawOffset
        }

    /**
     * [00:00 - 24:00), in millis(today)
     */
    val endMillis: Long
        get() {
            val now = Clock.currentTimeMillis() + TimeZone.getDefault().rawOffset
            return now - now % TimeUnit.DAYS.toMillis(1) + TimeUnit.HOURS.toMillis(endHour.toLong()) + TimeUnit.MINUTES.toMillis(endMinute.toLong()) - TimeZone.getDefault().rawOffset
        }

    fun isWithin(now: Long): Boolean {
        val millis = now + TimeZone.getDefault().rawOffset
        // Gives now's local hour and minute; for example, 09:45 becomes 585 minutes, compared
        // against the start inclusive and the end exclusive.
        val hour = (millis / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minute = (millis / TimeUnit.MINUTES.toMillis(1) % 60).toInt()
        val minutes = hour * 60 + minute
        return minutes >= startHour * 60 + startMinute && minutes < endHour * 60 + endMinute
    }

    fun isBeforeStart(now: Long): Boolean {
        val millis = now + TimeZone.getDefault().rawOffset
        val hour = (millis / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minute = (millis / TimeUnit.MINUTES.toMillis(1) % 60).toInt()
        // True only when the local time is strictly earlier than the start; a time equal to the
        // start counts as within, not before.
        return hour < startHour || hour == startHour && minute < startMinute
    }

    override fun compareTo(other: TimeWindow): Int {
        // Compares start minutes only, so windows with the same start compare equal whatever their
        // ends.
        return (startHour * 60 + startMinute) - (other.startHour * 60 + other.startMinute)
    }

    override fun toString(): String {
        return source
    }
}
