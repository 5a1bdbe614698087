/*
 * Loads native materials for a slot. The number it may preload follows the slot's adn, and when
 * preloading is switched on, each material starts fetching its images as soon as it is created.
 */
package com.gardavio.android.armada.loader

import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot

// 原生（嵌入式）素材加载器
class EmbeddedMaterialLoader(slot: AdSlot, impl: LoadImpl, placementId: String?, index: Int) :
    AdLoader(slot, impl, placementId, index), PreloadAwareLoader {

    /**
     * Off until setPreload(true) is called. It is read each time a material is created, so a
     * change applies only to materials created afterwards.
     */
    private var preload = false

    override val maxPreloadCount: Int
        get() = slot.adn

    override fun setPreload(preload: Boolean) {
        this.preload = preload
    }

    override fun createMaterial(materialImpl: MaterialImpl): BaseMaterial {
        val material = EmbeddedMaterial(slot, materialImpl, expiryMillis, index)
        if (preload) {
            material.preloadImages()
        }
        return material
    }
}
