/*
 * Loads Facebook Audience Network native ads for a placement and turns them into FacebookMaterial
 * results. requestMaterial picks a LoadTask: a NativeAdsManager task when more than one ad is
 * asked for, otherwise a single NativeAd task. The task's SDK listener calls start() on success,
 * which runs deliver() to build materials and report onLoadSucceed or onLoadFailed; SDK errors go
 * through handleError. The current task is kept in loadTask so that onTimeOut, which the 10 s
 * limit drives, can release it. buildMaterial swaps in a listener that routes later clicks to the
 * material.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.content.Intent
import com.beauty.shooting.girl.StringFog
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdsManager
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialLoaderType

class FacebookLoad : LoadImpl {

    private var loadTask: LoadTask? = null

    companion object {
        /**
         * Shared by every instance; 10000 ms is 10 s, returned by getMaxTimeOutTime.
         */
        private var timeoutMillis: Long = 10000
    }

    constructor(id: Int, placement: String) : super(id, placement)

    override fun getSspId(): Int {
        return 2
    }


    override fun getLoaderType(): IMaterialLoaderType {
        return MaterialLoaderType.fb
    }

    override fun getMaxTimeOutTime(): Long {
        return timeoutMillis
    }

    override fun supportTimeOut(): Boolean {
        return true
    }



    override fun requestMaterial(context: Context, count: Int) {
        // More than one requested ad goes through the ads manager.
        loadTask = if (count > 1) NativeAdsTask() else NativeAdTask()
        loadTask?.load(context, count)
    }

    override fun onTimeOut() {
        // For the manager task this detaches the listener so a late load no longer calls start().
        // For the single-ad task it destroys the ad and drops it.
        loadTask?.release()
    }

    /**
     * Returns null for a null ad or for one that is not loaded yet.
     */
    private fun buildMaterial(nativeAd: NativeAd?): FacebookMaterial? {
        nativeAd?.let {
            if (it.isAdLoaded) {
                val facebookMaterial =
                    FacebookMaterial(
                        it
                    )
                // Replaces the load-time listener, so the task's start and handleError callbacks
                // stop firing and clicks reach material.onClick instead.
                it.setAdListener(NativeListener(facebookMaterial))
                return facebookMaterial
            }
        }
        return null
    }

    override fun startCTAActivity(context: Context, intent: Intent) {
        val componentName = intent.component
        // Only intents aimed at the Audience Network activity get the extra flags; all others pass
        // through unchanged.
        if (componentName != null && componentName.className == AudienceNetworkActivity::class.java.name) {
            // Launch the Audience Network activity in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        super.startCTAActivity(context, intent)
    }

    /**
     * Of these callbacks, only onAdClicked does anything.
     */
    private class NativeListener(private val material: FacebookMaterial) : NativeAdListener {

        override fun onLoggingImpression(ad: Ad?) {
        }

        override fun onError(ad: Ad?, error: AdError?) {
        }

        override fun onAdLoaded(ad: Ad?) {
        }

        override fun onAdClicked(ad: Ad?) {
            material.onClick()
        }

        override fun onMediaDownloaded(ad: Ad?) {
        }
    }

    /**
     * An inner class, so tasks can use the loader's mPlacement, buildMaterial and result
     * callbacks. start simply runs deliver.
     */
    private abstract inner class LoadTask {

        abstract fun load(context: Context, count: Int)
        abstract fun release()
        abstract fun deliver()
        fun start() {
            deliver()
        }

        /**
         * A non-null error reports its code and message; a null error reports a failure with an
         * empty message.
         */
        fun handleError(error: AdError?) {
            if (error != null) {
                val errorCode = error.errorCode
                val errorMsg = error.errorMessage
                onLoadFailed(errorCode, errorMsg)
            } else {
                onLoadFailed("")
            }
        }

    }

    private inner class NativeAdsTask : LoadTask() {

        private var nativeAdsManager: NativeAdsManager? = null

        override fun load(context: Context, count: Int) {

            // The manager is asked for count ads, for example 3.
            nativeAdsManager =
                NativeAdsManager(
                    context, mPlacement, count
                )

            nativeAdsManager?.let {
                it.setListener(object : NativeAdsManager.Listener {
                    override fun onAdsLoaded() {
                        start()
                    }

                    override fun onAdError(adError: AdError) {
                        handleError(adError)
                    }

                })
                // Exceptions thrown synchronously by loadAds are reported as "ClassName message",
                // for example "IllegalStateException text".
                try {
                    it.loadAds()
                } catch (e: Exception) {
                    onLoadFailed("${e.javaClass.simpleName} ${e.message}")
                }

            }

        }

        override fun release() {
            nativeAdsManager?.setListener(null)
        }

        override fun deliver() {
            nativeAdsManager?.run {
                val facebookNativeList = mutableListOf<FacebookMaterial>()
                // Walks uniqueNativeAdCount ads. An index overflow stops the loop but keeps the
                // materials already built, and ads that are not loaded are skipped. With 3 unique
                // ads and one not loaded, two materials are delivered as a success.
                for (i in 0 until uniqueNativeAdCount) {
                    val nextNativeAd = try {
                        nextNativeAd()
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        e.printStackTrace()
                        break
                    }
                    buildMaterial(nextNativeAd)?.let {
                        facebookNativeList.add(it)
                    }
                }
                if (facebookNativeList.isNotEmpty()) {
                    onLoadSucceed(facebookNativeList)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            } ?: onLoadFailed(StringFog.decrypt(""))

        }

    }

    private inner class NativeAdTask : LoadTask() {

        private var nativeAd: NativeAd? = null

        override fun load(context: Context, count: Int) {
            nativeAd = NativeAd(context, mPlacement)

            nativeAd?.let {
                it.setAdListener(object : NativeAdListener {

                    override fun onLoggingImpression(ad: Ad?) {

                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        handleError(error)
                    }

                    override fun onAdLoaded(ad: Ad?) {
                        start()
                    }

                    override fun onAdClicked(ad: Ad?) {

                    }

                    override fun onMediaDownloaded(ad: Ad?) {
                    }

                })
                // A synchronous loadAd exception is reported in the same "ClassName message" form
                // as the manager task.
                try {
                    nativeAd?.loadAd()
                } catch (e: Exception) {
                    onLoadFailed("${e.javaClass.simpleName} ${e.message}")
                }
            }

        }

        /**
         * A NullPointerException from destroy is logged. Clearing nativeAd makes any later deliver
         * report a failure.
         */
        override fun release() {
            try {
                nativeAd?.destroy()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            nativeAd = null
        }

        /**
         * Succeeds only when the ad is still held and buildMaterial accepts it. The field is
         * cleared on every path, so the same ad can't be delivered twice.
         */
        override fun deliver() {
            nativeAd?.let {
                buildMaterial(it)?.let { facebookMaterial ->
                    onLoadSucceed(facebookMaterial)
                } ?: onLoadFailed(StringFog.decrypt(""))
                nativeAd = null
            } ?: onLoadFailed(StringFog.decrypt(""))
            nativeAd = null
        }

    }
}
