/*
 * Fetches a single material for the slot and returns it only when it is an incentive material.
 */
package com.gardavio.android.armada.sdk

import android.content.Context

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.core.IncentiveMaterial
import com.gardavio.android.armada.utility.AppLog

class FirstAdProvider(ad: AdSlot) : AdSourceBase(ad) {

    fun postDisplay(context: Context): IncentiveMaterial? {
        if (ArmadaManager.sDebugMode) AppLog.info(slot, StringFog.decrypt(""))

        // Asks the base for one group. An empty result or any other material type gives null.
        val groups = super.buildCoreGroups(context, 1)
        if (groups.isNotEmpty() &&
            groups[0] is IncentiveMaterial
        ) {
            return groups[0] as IncentiveMaterial
        }

        return null
    }
}
