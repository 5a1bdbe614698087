package com.gardavio.android.armada.sdk.policy

import com.beauty.shooting.girl.StringFog

class PolicyState {

    var maxFastClicks: Int = 0

    var requestIntervalSeconds: Long = 0

    var count: Int = 0

    var maxClicks: Int = 0

    var fastClickSeconds: Long = 0

    var entries: MutableList<PolicyEntry> = mutableListOf()

    override fun toString(): String {

        var entriesStr = StringFog.decrypt("")
        entries.forEach {
            entriesStr += " " + it.weight.toString() + "/" + it.timestamp.toString() + " "
        }
        entriesStr += StringFog.decrypt("")

        return StringFog.decrypt("") + fastClickSeconds +
                StringFog.decrypt("") + maxFastClicks + "," +
                StringFog.decrypt("") + requestIntervalSeconds +
                StringFog.decrypt("") + StringFog.decrypt("") + count +
                StringFog.decrypt("") + maxClicks +
                "," +
                StringFog.decrypt("") + entriesStr
    }

    class PolicyEntry {
        var weight = 0
        var timestamp: Long = 0

        override fun toString(): String {
            return weight.toString() + "/" + timestamp
        }
    }


}
