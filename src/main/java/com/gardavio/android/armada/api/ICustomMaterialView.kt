package com.gardavio.android.armada.api

import android.view.View
import android.widget.ImageView

interface ICustomMaterialView {
    fun getRootView(): View
    fun getBannerView(): View?
    fun getIconView(): View?
    fun getTitleView(): View?
    fun getDescriptionView(): View?
    fun getCTAView(): View?
    fun getAdChoiceView(): View?
    fun getAdTagView(): View?
    fun getOptOutView(): ImageView?
    fun getFlurryBrandLogo(): ImageView?
}
