/*
 * Holds a loaded cms interstitial loader as a popup material. showAsPopup calls the loader's show.
 * The listener installed at construction forwards clicks to onClick and closes to onClose. destroy
 * clears that listener and then releases the loader on the main thread.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.InterstitialLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.HtmlMaterialReporter
import com.gardavio.android.armada.impl.PopupMaterialImpl
import java.util.concurrent.TimeUnit

internal class InterstitialMaterial(
    private val loader: InterstitialLoader
) : PopupMaterialImpl() {

    init {
        // Replaces the load listener so click and close events reach this material.
        loader.setInterstitialListener(object : InterstitialLoader.InterstitialAdListener {
            override fun onInterstitialLoaded(info: Map<String, String>?) {
            }

            override fun onInterstitialLoadError(error: AdError?) {
            }

            override fun onInterstitialClicked() {
                onClick()
            }

            override fun onInterstitialClosed() {
                onClose()
            }

        })
    }

    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_INTERSTITIAL

    /**
     * The lifetime is fixed at 15 minutes, or 900000 ms, because no server expiry is passed to
     * this material.
     */
    override fun getDefaultExpireTime(): Long = TimeUnit.MINUTES.toMillis(15L)

    /**
     * Returns true as soon as show is called; it does not wait for the ad to appear.
     */
    override fun showAsPopup(): Boolean {
        loader.show()
        return true
    }

    override fun destroy() {
        // Cleared first so that late click or close callbacks do not reach a destroyed material.
        loader.setInterstitialListener(null)
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // HTML material is reported only while the loader still reports it as loaded, and
                // always before destroy releases it.
                if (loader.isLoaded && loader.isHTML) {
                    HtmlMaterialReporter.report(
                        this@InterstitialMaterial,
                        loader.getMaterial()
                    )
                }
                loader.destroy()
            }
        })
    }
}
