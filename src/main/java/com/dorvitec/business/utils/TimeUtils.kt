/*
 * Builds a label for the device's current UTC offset in whole hours, daylight saving included.
 */
package com.dorvitec.business.utils

import com.beauty.shooting.girl.StringFog
import java.util.Calendar
import java.util.Locale

object TimeUtils {
    fun getTimeZoneDisplay(): String {
        val timeZone = Calendar.getInstance()
        val offset =
            (timeZone.get(Calendar.ZONE_OFFSET) + timeZone.get(Calendar.DST_OFFSET)).toLong()
        // Integer division truncates toward zero: +5:30 is 19,800,000 ms and gives 5; -3:30 gives
        // -3.
        val offsetHour = offset / (3600 * 1000)
        return StringFog.decrypt("") + String.format(Locale.US, StringFog.decrypt(""), offsetHour)
    }
}
