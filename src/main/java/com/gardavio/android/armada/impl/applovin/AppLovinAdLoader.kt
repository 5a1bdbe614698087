/*
 * Loads one AppLovin ad for the placement zone and wraps it as a popup material. requestMaterial
 * mutes the SDK and calls AdSdkBootstrap.prepare, then asks the ad service for the next ad in the
 * zone named by mPlacement. The asynchronous listener sends the outcome through private companion
 * helpers to onLoadSucceed or onLoadFailed. The count argument is ignored, so each request yields
 * at most one material.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.PopupLoaderType

class AppLovinAdLoader constructor(id: Int, placement: String) :
    LoadImpl(id, placement) {

    override fun getLoaderType(): IMaterialLoaderType {
        return PopupLoaderType.alv
    }

    override fun requestMaterial(context: Context, count: Int) {
        val sdk = AppLovinSdk.getInstance(context)
        // Muting is applied before the load request is issued.
        sdk.settings.isMuted = true
        AdSdkBootstrap.prepare()
        val adService = AppLovinSdk.getInstance(context).adService

        adService.loadNextAdForZoneId(mPlacement, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                // A non-null ad becomes an AppLovinPopupMaterial. A null ad is reported as a
                // failure with a message string rather than an error code.
                ad?.let {
                    reportSuccess(this@AppLovinAdLoader, AppLovinPopupMaterial(it))
                } ?: AppLovinAdLoader.reportErrorMessage(this@AppLovinAdLoader, StringFog.decrypt(""))
            }

            override fun failedToReceiveAd(errorCode: Int) {
                // The SDK's integer error code is passed through unchanged.
                reportFailure(this@AppLovinAdLoader, errorCode)
            }
        })
    }

    override fun getMaxTimeOutTime(): Long {
        return 0
    }

    /**
     * 20 is the same SSP id that AppLovinIncentiveLoader returns.
     */
    override fun getSspId(): Int = 20

    override fun onTimeOut() {
    }

    /**
     * Timeouts are declined: the loader reports no support and a zero maximum time, and onTimeOut
     * does nothing.
     */
    override fun supportTimeOut(): Boolean {
        return false
    }

    /**
     * These helpers take the loader explicitly because a bare this inside the anonymous listener
     * refers to the listener, not the loader.
     */
    companion object {

        private fun reportSuccess(
            loader: AppLovinAdLoader,
            material: MaterialImpl
        ) {
            loader.onLoadSucceed(material)
        }

        private fun reportFailure(
            loader: AppLovinAdLoader,
            errorCode: Int
        ) {
            loader.onLoadFailed(errorCode)
        }

        private fun reportErrorMessage(
            loader: AppLovinAdLoader,
            message: String
        ) {
            loader.onLoadFailed(message)
        }


    }
}
