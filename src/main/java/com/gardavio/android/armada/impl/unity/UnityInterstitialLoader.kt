/*
 * Loader for Unity interstitials. The router handles the request and answers through finishLoading
 * or loadFailed. Both timeout and destroy ask the router to cancel this loader's pending request.
 * The file also defines the SSP id that both Unity loaders report.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PopupLoaderType

internal class UnityInterstitialLoader(id: Int, placement: String) : LoadImpl(id, placement) {
    val placementName: String
        get() = mPlacement

    override fun getLoaderType(): IMaterialLoaderType = PopupLoaderType.unt

    override fun requestMaterial(context: Context, count: Int) {
        UnityAdsRouter.instance.requestInterstitial(this)
    }

    fun loadFailed(message: String) {
        onLoadFailed(message)
    }

    fun finishLoading() {
        // Success creates a material that holds only the placement; the ad itself is shown later
        // through UntTriggerActivity.
        onLoadSucceed(UnityInterstitialMaterial(mPlacement))
    }

    override fun getSspId(): Int = UNITY_SSP_ID

    override fun getMaxTimeOutTime(): Long = 0

    override fun supportTimeOut(): Boolean = false

    override fun onTimeOut() {
        UnityAdsRouter.instance.cancelInterstitial(this)
    }

    override fun destroy() {
        UnityAdsRouter.instance.cancelInterstitial(this)
    }
}

/**
 * The SSP id reported by both the Unity banner loader and the Unity interstitial loader.
 */
internal const val UNITY_SSP_ID = 22
