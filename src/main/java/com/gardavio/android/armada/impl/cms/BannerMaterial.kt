/*
 * Wraps a loaded cms banner view and its loader as a strip material that can be placed into a
 * container and destroyed later. Construction swaps in a listener that forwards only clicks to
 * onClick. destroy clears that listener and posts cleanup to the main thread, where loaded HTML
 * material is reported before the loader and view are destroyed.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.HtmlMaterialReporter
import com.gardavio.android.armada.impl.StripMaterialImpl
import java.util.concurrent.TimeUnit

internal class BannerMaterial(
    private val adView: AdView<*>,
    private val loader: BannerLoader,
    private val expireSeconds: Int
) : StripMaterialImpl() {

    init {
        // Replaces the load listener so click events reach this material.
        loader.setBannerListener(object : BannerLoader.BannerAdListener {
            override fun onBannerLoaded(banner: AdView<*>?, info: Map<String, String>?) {
            }

            override fun onBannerLoadError(error: AdError?) {
            }

            override fun onBannerClicked() {
                onClick()
            }

        })
    }

    override fun getAdView(): View = adView

    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_BANNER

    /**
     * A positive server expiry is used as given: 300 becomes 300000 ms. A value of 0 or less falls
     * back to 15 minutes, which is 900000 ms.
     */
    override fun getDefaultExpireTime(): Long =
        if (expireSeconds > 0) TimeUnit.SECONDS.toMillis(expireSeconds.toLong()) else TimeUnit.MINUTES.toMillis(
            15L
        )


    /**
     * The view is first detached from any earlier parent, because Android rejects adding a View
     * that already has a parent. After that the method always returns true.
     */
    override fun addStrip(container: ViewGroup): Boolean {
        (adView.parent as? ViewGroup)?.let {
            it.removeView(adView)
        }
        container.addView(adView)
        return true
    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun destroy() {
        // Clearing the listener first stops click callbacks from reaching a material that is being
        // destroyed.
        loader.setBannerListener(null)
        // Cleanup is posted to the main looper, so the view is destroyed on the UI thread no
        // matter which thread calls destroy.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // Material is reported only for a loaded HTML ad, and it is read before
                // loader.destroy releases it.
                if (loader.isLoaded && loader.isHTML) {
                    HtmlMaterialReporter.report(
                        this@BannerMaterial,
                        loader.getMaterial()
                    )
                }
                loader.destroy()
                adView.destroy()
            }
        })
    }
}
