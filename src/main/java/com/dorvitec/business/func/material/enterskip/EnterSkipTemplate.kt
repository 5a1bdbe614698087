/*
 * Supplies the enter-skip splash's material views. One layout is inflated when the object is
 * built. Each getter looks its part up by id in that same tree, so the material SDK gets the views
 * it fills with icon, title, banner, text and call to action.
 */
package com.dorvitec.business.func.material.enterskip

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.dorvitec.business.R
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.ICustomMaterialView

/** The enter-skip splash's material layout: icon, title, banner, description and call to action. */
class EnterSkipTemplate : ICustomMaterialView {
    /**
     * Inflated with the application as context and no parent, so the root's own XML layout
     * parameters are not applied until the caller attaches it. Each instance owns one tree.
     */
    private val mRoot: View = LayoutInflater.from(wwkk.app()).inflate(R.layout.wkbase_enterskip_template, null)

    override fun getRootView(): View = mRoot

    /**
     * Each getter searches the tree on every call and returns null when the layout has no view
     * with that id.
     */
    override fun getBannerView(): View? = mRoot.findViewById(R.id.es_banner)

    override fun getIconView(): View? = mRoot.findViewById(R.id.es_icon)

    override fun getTitleView(): View? = mRoot.findViewById(R.id.es_title)

    override fun getDescriptionView(): View? = mRoot.findViewById(R.id.es_description)

    override fun getCTAView(): View? = mRoot.findViewById(R.id.es_cta)

    override fun getAdChoiceView(): View? = mRoot.findViewById(R.id.es_ad_choice)

    override fun getAdTagView(): View? = mRoot.findViewById(R.id.es_ad_tag)

    override fun getOptOutView(): ImageView? = mRoot.findViewById(R.id.es_opt_out)

    override fun getFlurryBrandLogo(): ImageView? = mRoot.findViewById(R.id.es_brand_logo)
}
