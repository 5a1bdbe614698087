/*
 * Displays a loaded AppLovin ad as an interstitial dialog built on the host context from
 * ArmadaInitializer. showAsPopup attaches display and click listeners that call onSSPShown,
 * onClose and onClick, then renders the held ad. Any exception thrown while rendering is printed
 * and reported as false. A loaded ad is treated as valid for one day.
 */
package com.gardavio.android.armada.impl.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl
import java.util.concurrent.TimeUnit

class AppLovinPopupMaterial constructor(private val ad: AppLovinAd) : PopupMaterialImpl() {
    override fun getMaterialType(): Int = MaterialType.TYPE_APPLOVIN_POPUP

    /**
     * One day is 86,400,000 milliseconds.
     */
    override fun getDefaultExpireTime(): Long = TimeUnit.DAYS.toMillis(1)

    override fun showAsPopup(): Boolean {
        val context = ArmadaInitializer.getHostContext()
        val appLovinInterstitialAdDialog = AppLovinInterstitialAd.create(
            AppLovinSdk.getInstance(
                context
            ), context
        )

        // Both listeners are set before showAndRender is called, so callbacks fired during
        // rendering reach this material.
        appLovinInterstitialAdDialog.setAdDisplayListener(object : AppLovinAdDisplayListener {
            override fun adDisplayed(ad: AppLovinAd) {
                onSSPShown()
            }

            override fun adHidden(ad: AppLovinAd) {
                onClose()
            }
        })

        appLovinInterstitialAdDialog.setAdClickListener(object : AppLovinAdClickListener {
            override fun adClicked(ad: AppLovinAd) {
                onClick()
            }
        })
        // Only an exception thrown synchronously by showAndRender makes the result false.
        return try {
            appLovinInterstitialAdDialog.showAndRender(ad)
            true
        } catch (exp: Exception) {
            exp.printStackTrace()
            false
        }
    }

    override fun destroy() {

    }

}
