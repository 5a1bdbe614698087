/*
 * Plays a Vungle placement as a muted popup. It maps start, end and error events to shown, click
 * and close, and clears the loader's playPending flag on end or error.
 */
package com.gardavio.android.armada.impl.vungle

import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.vungle.warren.AdConfig
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

internal class VungleInterstitialMaterial internal constructor(
    private val placement: String,
    private val loader: InterstitialLoader
) : PopupMaterialImpl() {
    override fun destroy() {
    }

    override fun showAsPopup(): Boolean {
        var canPlay = false
        try {
            // An exception from canPlayAd is printed and treated as not playable.
            canPlay = com.vungle.warren.Vungle.canPlayAd(placement)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        if (canPlay) {
            val adConfig = AdConfig()
            adConfig.setMuted(true)
            com.vungle.warren.Vungle.playAd(placement, adConfig,
                object : PlayAdCallback {
                    override fun onAdStart(id: String?) {
                        if (placement == id) {
                            onSSPShown()
                        }
                    }

                    override fun onAdEnd(
                        id: String?,
                        completed: Boolean,
                        isCTAClicked: Boolean
                    ) {
                        // The completed flag is ignored here: an interstitial gives no reward,
                        // only an optional click followed by close.
                        if (placement == id) {
                            loader.resetPlayPending()
                            if (isCTAClicked) {
                                onClick()
                            }
                            onClose()
                        }
                    }

                    override fun onError(id: String?, throwable: VungleException?) {
                        if (placement == id) {
                            loader.resetPlayPending()
                            onClose()
                        }
                    }

                })
        }
        // Reflects canPlayAd only; playAd is outside the try, so an exception from it reaches the
        // caller.
        return canPlay
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_VUNGLE_INTERSTITIAL
    }

}
