/*
 * Wraps a Vungle placement as a rewarded material. show plays it only when canPlayAd is true, and
 * the PlayAdCallback turns Vungle's events into shown, reward, dismiss, click and close events.
 * Each end or error clears the loader's playPending flag so the placement can be offered again.
 */
package com.gardavio.android.armada.impl.vungle

import android.content.Context
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.vungle.warren.AdConfig
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

internal class VungleIncentiveMaterial internal constructor(
    private val loader: VungleLoader,
    private val placement: String
) : IncentiveMaterialImpl() {
    private val callback = object : PlayAdCallback {
        override fun onAdEnd(
            id: String?,
            completed: Boolean,
            isCTAClicked: Boolean
        ) {
            // Events for other placement ids are ignored.
            if (placement == id) {
                loader.resetPlayPending()
                // A reward (amount 0, empty label) is granted when the ad is watched to the end or
                // its CTA is clicked. Close always comes last; for example completed false and
                // clicked true gives reward, then click, then close.
                if (completed || isCTAClicked) {
                    onRewarded(0f, "")
                } else {
                    onDismiss()
                }
                if (isCTAClicked) {
                    onClick()
                }
                onClose()
            }
        }

        // An error closes the material without any reward or dismiss event.
        override fun onError(id: String?, throwable: VungleException?) {
            if (placement == id) {
                loader.resetPlayPending()
                onClose()
            }
        }

        override fun onAdStart(id: String?) {
            if (placement == id) {
                onSSPShown()
            }
        }
    }

    override fun destroy() {
    }

    /**
     * Returns true once playAd has been called and false when the ad cannot play or anything
     * throws; the outcome of playback arrives only through the callback.
     */
    override fun show(context: Context): Boolean {
        var result = false
        try {
            if (com.vungle.warren.Vungle.canPlayAd(placement)) {
                com.vungle.warren.Vungle.playAd(placement,
                    AdConfig(), callback)
                result = true
            }
        } catch (ignore: Exception) {
        }
        return result
    }

    override fun getDefaultExpireTime(): Long {
        // The material never expires by time.
        return Long.MAX_VALUE
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_VUNGLE_INCENTIVE
    }
}
