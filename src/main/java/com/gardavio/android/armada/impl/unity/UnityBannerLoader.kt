/*
 * Loader for Unity banners. A request is passed to the shared UnityAdsRouter, which later calls
 * loadBannerView or loadFailed to finish it through the LoadImpl callbacks. Timeouts are switched
 * off, so the result depends on the router answering.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StripLoaderType

internal class UnityBannerLoader(id: Int, placement: String) : LoadImpl(id, placement) {
    val placementName: String
        get() = mPlacement

    override fun getLoaderType(): IMaterialLoaderType = StripLoaderType.unt

    override fun requestMaterial(context: Context, count: Int) {
        UnityAdsRouter.instance.requestBanner(this)
    }

    fun loadFailed(message: String) {
        onLoadFailed(message)
    }

    fun loadBannerView(view: View) {
        // Each loaded view is wrapped in a new material that carries this loader's placement.
        onLoadSucceed(UnityBannerMaterial(view, mPlacement))
    }

    override fun getSspId(): Int = UNITY_SSP_ID

    override fun getMaxTimeOutTime(): Long = 0

    override fun supportTimeOut(): Boolean = false

    override fun onTimeOut() {
    }
}
