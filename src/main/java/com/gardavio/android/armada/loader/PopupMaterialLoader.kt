package com.gardavio.android.armada.loader

import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.PopupMaterial
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdConfig2

// 插屏（弹出）素材加载器
class PopupMaterialLoader(slot: AdConfig2, impl: LoadImpl, placementId: String?, index: Int) :
    AdLoader(slot, impl, placementId, index) {

    override val maxPreloadCount: Int = 1

    override fun createMaterial(materialImpl: MaterialImpl): BaseMaterial {
        return PopupMaterial(slot, materialImpl, expiryMillis, index)
    }
}
