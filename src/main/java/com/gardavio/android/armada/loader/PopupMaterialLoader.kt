/*
 * Loader for popup materials. Each impl is wrapped in a plain MaterialBase with the slot, expiry
 * and index, and at most one is preloaded.
 */
package com.gardavio.android.armada.loader

import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.MaterialBase
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot

// 插屏（弹出）素材加载器
class PopupMaterialLoader(slot: AdSlot, impl: LoadImpl, placementId: String?, index: Int) :
    AdLoader(slot, impl, placementId, index) {

    override val maxPreloadCount: Int = 1

    override fun createMaterial(materialImpl: MaterialImpl): BaseMaterial {
        return MaterialBase(slot, materialImpl, expiryMillis, index)
    }
}
