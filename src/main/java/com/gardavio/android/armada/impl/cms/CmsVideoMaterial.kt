/*
 * Wraps a CMS video ad view and its video loader, both created elsewhere, as a strip material that
 * the host adds to a ViewGroup. The constructor installs a loader listener that only forwards
 * video clicks to onClick. destroy detaches that listener at once, then posts the release of the
 * view and the loader to the main looper.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.VideoLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl
import java.util.concurrent.TimeUnit

class CmsVideoMaterial : StripMaterialImpl {

    private val adView: AdView<*>
    private val videoLoader: VideoLoader

    constructor(adView: AdView<*>, videoLoader: VideoLoader) {
        this.adView = adView
        this.videoLoader = videoLoader
        // Load and error callbacks are left empty, so only clicks have an effect.
        this.videoLoader.videoAdListener =
            object : VideoLoader.VideoAdListener {
                override fun onVideoAdLoaded(
                    adView: AdView<*>,
                    metaData: Map<String, String>
                ) {
                }

                override fun onVideoAdError(adError: AdError) {}

                override fun onVideoClicked() {
                    onClick()
                }
            }
    }


    override fun getAdView(): View {
        return adView
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_CMS_VIDEO
    }

    override fun getDefaultExpireTime(): Long {
        // 15 minutes, which is 900000 ms.
        return TimeUnit.MINUTES.toMillis(15)
    }

    override fun addStrip(viewGroup: ViewGroup): Boolean {
        // Android throws IllegalStateException if adView already has a parent, so this can only
        // succeed while the view is detached.
        viewGroup.addView(adView)
        return true
    }

    override fun destroy() {
        // Cleared synchronously so a click arriving before the posted release runs no longer
        // reaches onClick.
        videoLoader.videoAdListener = null
        // Views and the loader are released on the main thread.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                adView.destroy()
                videoLoader.destroy()
            }
        })
    }

    override fun pause() {}

    override fun resume() {}
}
