/*
 * Wraps a banner view that Unity has already loaded. Placing the view registers this material with
 * the router, so Unity's shown and click events reach the listener through notifyShown and
 * notifyClick.
 */
package com.gardavio.android.armada.impl.unity

import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl

internal class UnityBannerMaterial(private val view: View, val placement: String?) : StripMaterialImpl() {

    override fun getAdView(): View = view

    override fun getMaterialType(): Int = MaterialType.TYPE_UNITY_BANNER

    override fun addStrip(viewGroup: ViewGroup): Boolean {
        UnityAdsRouter.instance.registerBannerCallback(this)
        (view.parent as? ViewGroup)?.removeView(view)
        viewGroup.addView(view)
        return true
    }

    fun notifyShown() {
        onSSPShown()
    }

    fun notifyClick() {
        onClick()
    }

    override fun pause() {}

    override fun resume() {}

    /**
     * Destroying only detaches the view from its current container.
     */
    override fun destroy() {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
