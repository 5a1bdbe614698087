/*
 * The three server regions, plus the rule that maps a whole-hour UTC offset onto one of them.
 */
package com.dorvitec.business.locating

/** The server regions; a device is served by the one nearest its time zone. */
enum class Region {
    US,
    EU,
    AS;

    companion object {
        /**
         * Examples: -5 gives US, -2 and 0 give EU, and 8 gives AS.
         */
        fun ofUtcOffsetHours(hours: Int): Region = when {
            hours < -2 -> US
            hours < 5 -> EU
            else -> AS
        }
    }
}
