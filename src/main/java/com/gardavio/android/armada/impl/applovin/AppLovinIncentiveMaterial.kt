/*
 * Shows a preloaded AppLovin incentivized interstitial and turns the SDK's reward, display and
 * click callbacks into the material's own events. show returns false and does nothing when the
 * interstitial is not ready. Otherwise it starts the display and returns true at once, before any
 * callback runs. A verified reward calls onRewarded with an amount and currency read from the
 * SDK's map. A rejected reward or a declined view calls onDismiss, display and hide call
 * onSSPShown and onClose, and a click calls onClick.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import android.text.TextUtils
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl

class AppLovinIncentiveMaterial constructor(private val incentivizedInterstitial: AppLovinIncentivizedInterstitial) :
    IncentiveMaterialImpl() {

    override fun getMaterialType(): Int = MaterialType.TYPE_APPLOVIN_INCENTIVE

    override fun show(context: Context): Boolean {
        // The SDK receives the application context, not the context the caller passed in.
        val ctx = context.applicationContext
        // Readiness is checked first, so the SDK is never asked to show an interstitial whose
        // preload has not finished or has failed.
        return if (incentivizedInterstitial.isAdReadyToDisplay) {
            incentivizedInterstitial.show(ctx,
                            object : AppLovinAdRewardListener {

                                override fun userRewardVerified(
                                    appLovinAd: AppLovinAd,
                                    map: Map<String, String>?
                                ) {
                                    // The amount and currency come from two map entries whose keys
                                    // StringFog.decrypt supplies. With a null map both stay unset,
                                    // so the reward becomes 0 with an empty currency.
                                    var amount: Float
                                    val currency: String?
                                    var amountText: String? = null
                                    if (map != null) {
                                        amountText = map[StringFog.decrypt("")]
                                        currency = map[StringFog.decrypt("")]
                                    } else {
                                        currency = null
                                    }
                                    // Parsing falls back to 0f. For example, an amount text of "5"
                                    // gives 5.0, while an empty, missing or non-numeric text such
                                    // as "abc" gives 0.0 and prints the exception's stack trace.
                                    amount = if (!TextUtils.isEmpty(amountText)) {
                                        try {
                                            java.lang.Float.parseFloat(amountText)
                                        } catch (e: NumberFormatException) {
                                            e.printStackTrace()
                                            0f
                                        }
                                    } else {
                                        0f
                                    }
                                    // A missing currency is replaced by an empty string, so
                                    // onRewarded always gets a non-null currency.
                                    notifyRewarded(this@AppLovinIncentiveMaterial, amount, currency ?: "")
                                }

                                // The over-quota and validation-failure callbacks raise no event,
                                // so neither a reward nor a dismissal is reported for them.
                                override fun userOverQuota(
                                    appLovinAd: AppLovinAd,
                                    map: Map<String, String>?
                                ) {
                                }

                                override fun userRewardRejected(
                                    appLovinAd: AppLovinAd,
                                    map: Map<String, String>?
                                ) {
                                    // A rejected reward is reported as a dismissal, the same as
                                    // when the user declines to watch.
                                    notifyDismissed(this@AppLovinIncentiveMaterial)
                                }

                                override fun validationRequestFailed(
                                    appLovinAd: AppLovinAd,
                                    errorCode: Int
                                ) {
                                }

                                override fun userDeclinedToViewAd(appLovinAd: AppLovinAd) {
                                    notifyDismissed(this@AppLovinIncentiveMaterial)
                                }

                            },
                            /*videoPlaybackListener=*/ null,
                            object : AppLovinAdDisplayListener {
                                override fun adDisplayed(ad: AppLovinAd?) {
                                    onSSPShown()
                                }

                                override fun adHidden(ad: AppLovinAd?) {
                                    onClose()
                                }

                            },
                            object : AppLovinAdClickListener {
                                override fun adClicked(ad: AppLovinAd?) {
                                    onClick()
                                }

                            }
            )
            // True only means the display was started; shown, closed and reward events arrive
            // later through the listeners.
            true
        } else {
            false
        }
    }

    override fun destroy() {
    }

    /**
     * These helpers take the material explicitly because this inside the anonymous listeners
     * refers to the listener, not the material.
     */
    companion object {
        private fun notifyRewarded(material: AppLovinIncentiveMaterial, amount: Float, currency: String) {
            material.onRewarded(amount, currency)
        }

        private fun notifyDismissed(material: AppLovinIncentiveMaterial) {
            material.onDismiss()
        }
    }
}
