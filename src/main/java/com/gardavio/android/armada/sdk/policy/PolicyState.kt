/*
 * A mutable holder for click, impression and request limits, plus a list of count-and-period
 * entries. All numbers start at 0 and the list starts empty. toString renders every value into one
 * line of text.
 */
package com.gardavio.android.armada.sdk.policy

import com.beauty.shooting.girl.StringFog

class PolicyState {

    var maxFastClicks: Int = 0

    var requestIntervalSeconds: Long = 0

    var maxImpressions: Int = 0

    var maxClicks: Int = 0

    var fastClickSeconds: Long = 0

    /**
     * Each entry pairs a request count with a period in seconds.
     */
    var entries: MutableList<PolicyEntry> = mutableListOf()

    override fun toString(): String {

        // For entries (5, 60) and (10, 3600), the loop adds " 5/60  10/3600 " between the two
        // decrypted strings.
        var entriesStr = StringFog.decrypt("")
        entries.forEach {
            entriesStr += " " + it.maxRequests.toString() + "/" + it.periodSeconds.toString() + " "
        }
        entriesStr += StringFog.decrypt("")

        // The fields appear in this fixed order: fastClickSeconds, maxFastClicks,
        // requestIntervalSeconds, maxImpressions, maxClicks, then the entries text.
        return StringFog.decrypt("") + fastClickSeconds +
                StringFog.decrypt("") + maxFastClicks + "," +
                StringFog.decrypt("") + requestIntervalSeconds +
                StringFog.decrypt("") + StringFog.decrypt("") + maxImpressions +
                StringFog.decrypt("") + maxClicks +
                "," +
                StringFog.decrypt("") + entriesStr
    }

    /**
     * Prints as count slash seconds, for example "5/60".
     */
    class PolicyEntry {
        var maxRequests = 0
        var periodSeconds: Long = 0

        override fun toString(): String {
            return maxRequests.toString() + "/" + periodSeconds
        }
    }


}
