/*
 * Returns the first strip material built for this slot by asking buildCoreGroups for one group, or
 * null when nothing was built; the cast throws if that entry is another type.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.utility.AppLog

internal class StripSource(slot: AdSlot) : AdSourceBase(slot) {

    fun postDisplay(context: Context): StripMaterial? {
        if (ArmadaManager.sDebugMode) {
            AppLog.info(slot, StringFog.decrypt(""))
        }

        val strips = buildCoreGroups(context, 1)
        return if (strips.isNotEmpty()) {
            strips[0] as StripMaterial
        } else null
    }
}
