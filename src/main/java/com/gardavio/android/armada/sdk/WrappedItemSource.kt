/*
 * Builds one core group for its slot and returns the first one as a MaterialBase. The embedded,
 * strip and incentive kinds are wrapped in their adapter types. It returns null when nothing was
 * built or the item is none of these kinds.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAdapter
import com.gardavio.android.armada.core.IncentiveMaterial
import com.gardavio.android.armada.core.IncentiveMaterialAdapter
import com.gardavio.android.armada.core.MaterialBase
import com.gardavio.android.armada.core.PopupStripMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.utility.AppLog

/**
 * 包装广告源，将取得的首个素材包装为 MaterialBase
 */
class WrappedItemSource(adConfig: AdSlot) : AdSourceBase(adConfig) {
    fun postDisplay(context: Context): MaterialBase? {
        if (ArmadaManager.sDebugMode) {
            AppLog.info(this.slot, StringFog.decrypt(""))
        }
        //构建单个广告源
        return super.buildCoreGroups(context, 1).let {
            if (it.isNotEmpty()) {
                // Checked first, so an item that is already a MaterialBase comes back unwrapped
                // even if it is also one of the kinds below.
                if (it[0] is MaterialBase) {
                    // This return leaves postDisplay itself, not just the let block.
                    return (it[0] as MaterialBase)
                }
                if (it[0] is EmbeddedMaterial) {
                    return EmbeddedMaterialAdapter(it[0] as EmbeddedMaterial)
                }
                if (it[0] is StripMaterial) {
                    return PopupStripMaterial(it[0] as StripMaterial)
                }
                if (it[0] is IncentiveMaterial) {
                    return IncentiveMaterialAdapter(it[0] as IncentiveMaterial)
                }
                return null
            } else {
                null
            }
        }
    }
}
