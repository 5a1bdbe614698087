/*
 * Preloads an AppLovin incentivized interstitial for the placement and, once the SDK reports an
 * ad, wraps the interstitial object itself as a reward material. As in the popup loader,
 * requestMaterial mutes the SDK and calls AdSdkBootstrap.prepare before creating the interstitial.
 * The listener forwards success, or the error code, through companion helpers to onLoadSucceed or
 * onLoadFailed. The count argument is ignored.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IncentiveLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl

class AppLovinIncentiveLoader constructor(id: Int, placement: String) :
    LoadImpl(id, placement) {

    override fun getLoaderType(): IMaterialLoaderType {
        return IncentiveLoaderType.alv
    }

    override fun requestMaterial(context: Context, count: Int) {
        val sdk = AppLovinSdk.getInstance(context)
        sdk.settings.isMuted = true
        AdSdkBootstrap.prepare()
        // A new interstitial is created for every request, and the material later shows that same
        // instance.
        val incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(mPlacement, sdk)
        incentivizedInterstitial.preload(object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                // The received AppLovinAd is not kept; the material holds the interstitial, which
                // shows whatever it preloaded.
                val material = AppLovinIncentiveMaterial(incentivizedInterstitial)
                reportSuccess(this@AppLovinIncentiveLoader, material)
            }

            override fun failedToReceiveAd(errorCode: Int) {
                reportFailure(this@AppLovinIncentiveLoader, errorCode)
            }
        })
    }


    /**
     * Uses the same SSP id, 20, as AppLovinAdLoader, and declines timeouts in the same way below.
     */
    override fun getSspId(): Int = 20

    override fun getMaxTimeOutTime(): Long {
        return 0
    }

    override fun onTimeOut() {
    }

    override fun supportTimeOut(): Boolean {
        return false
    }

    companion object {

        private fun reportSuccess(
            loader: AppLovinIncentiveLoader,
            material: MaterialImpl
        ) {
            loader.onLoadSucceed(material)
        }

        private fun reportFailure(
            loader: AppLovinIncentiveLoader,
            errorCode: Int
        ) {
            loader.onLoadFailed(errorCode)
        }


    }

}
