package com.gardavio.android.armada.sdk.policy

import com.beauty.shooting.girl.StringFog

class PolicyState {

    var type: Int = 0

    var expireTime: Long = 0

    var count: Int = 0

    var level: Int = 0

    var lastUpdated: Long = 0

    var entries: MutableList<PolicyEntry> = mutableListOf()

    override fun toString(): String {

        var entriesStr = StringFog.decrypt("")
        entries.forEach {
            entriesStr += " " + it.weight.toString() + "/" + it.timestamp.toString() + " "
        }
        entriesStr += StringFog.decrypt("")

        return StringFog.decrypt("") + lastUpdated +
                StringFog.decrypt("") + type + "," +
                StringFog.decrypt("") + expireTime +
                StringFog.decrypt("") + StringFog.decrypt("") + count +
                StringFog.decrypt("") + level +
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
