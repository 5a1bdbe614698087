/*
 * Builds at most one core group for its slot and returns the first as a NotificationMaterial, or
 * null when none was built.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.core.NotificationMaterial
import com.gardavio.android.armada.utility.AppLog

class SingleItemSource(adConfig: AdSlot): AdSourceBase(adConfig) {
    fun postDisplay(context: Context): NotificationMaterial? {
        if (ArmadaManager.sDebugMode) {
            AppLog.info(this.slot, StringFog.decrypt(""))
        }
        //构建单个广告源
        return super.buildCoreGroups(context, 1).let {
            if (it.isNotEmpty()) {
                 // If the first element is any other type, this cast throws a ClassCastException.
                 it[0] as NotificationMaterial
            } else {
                null
            }
        }
    }
}
