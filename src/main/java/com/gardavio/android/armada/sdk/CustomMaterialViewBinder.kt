/*
 * Adapts an ICustomMaterialView to MaterialViewBinder, so a material can bind to views the caller
 * supplies. Each getter ignores the root passed in and returns the matching view from the custom
 * view. The banner view serves as the media view and the opt-out view as the opt icon.
 */
package com.gardavio.android.armada.sdk

import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.core.MaterialViewBinder

internal class CustomMaterialViewBinder(
    private val customView: ICustomMaterialView): MaterialViewBinder {

    override fun getIconView(root: View): View? {
        return customView.getIconView()
    }

    override fun getMediaView(root: View): View? {
        return customView.getBannerView()
    }

    override fun getTitleView(root: View): View? {
        return customView.getTitleView()
    }

    override fun getDescriptionView(root: View): View? {
        return customView.getDescriptionView()
    }

    override fun getCTAView(root: View): View? {
        return customView.getCTAView()
    }

    override fun getAdChoiceView(root: View): View? {
        return customView.getAdChoiceView()
    }

    override fun getTitleBar(root: View): View? {
        // The custom view has no title bar getter, so this is always null.
        return null
    }

    override fun getAdTagView(root: View): View? {
        return customView.getAdTagView()
    }

    override fun getOptIconView(root: View): ImageView? {
        return customView.getOptOutView()
    }

    override fun getFlurryBrandLogo(root: View): ImageView? {
        return customView.getFlurryBrandLogo()
    }
}
