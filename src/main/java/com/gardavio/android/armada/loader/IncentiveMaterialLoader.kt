/*
 * Loader for rewarded materials. Each loaded impl is wrapped in an IncentiveMaterial that shares
 * the slot, the loader's expiry and its index, and at most one material is preloaded.
 */
package com.gardavio.android.armada.loader

import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.IncentiveMaterial
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot

// 激励素材加载器
class IncentiveMaterialLoader(slot: AdSlot, impl: LoadImpl, placementId: String?, index: Int) :
    AdLoader(slot, impl, placementId, index) {

    override val maxPreloadCount: Int = 1

    override fun createMaterial(materialImpl: MaterialImpl): BaseMaterial {
        return IncentiveMaterial(slot, materialImpl, expiryMillis, index)
    }
}
