/*
 * Requests one cms video ad for this placement and reports the price and the outcome to LoadImpl
 * under the strip loader type. It follows the same sequence as the banner loader: initialize,
 * create a VideoLoader, set optional extras, register the listener, then loadAd. On load, the
 * parsed ecpm is reported first, and then the returned view and the loader go to CmsVideoMaterial.
 * A null view is reported as a failure. No expiry value is read from the info map.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.VideoLoader
import com.android.cms.ads.view.ad.AdView
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StripLoaderType

class VideoLoadImpl(
    loadId: Int,
    placement: String
) : LoadImpl(loadId, placement) {
    /**
     * Returns loaderSource, so both always give the same video strip type.
     */
    override fun getLoaderType(): IMaterialLoaderType = loaderSource

    val loaderSource: StripLoaderType
        get() {
            return StripLoaderType.cms_vd
        }

    /**
     * No timeout support; this matches the empty onTimeOut and the 0 returned by
     * getMaxTimeOutTime.
     */
    override fun supportTimeOut(): Boolean = false

    override fun supportEcpmUpdate(): Boolean = true

    /**
     * This overload sends a request that is not a cache request and has no extras.
     */
    override fun requestMaterial(context: Context, count: Int) {
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(
        context: Context,
        count: Int,
        isCache: Boolean,
        extras: Map<String, String>?
    ) {
        AdSdkBootstrap.ensureInitialized()
        val loader = AdLoaderFactory.createVideoLoader()
        loader.setAdUnit(mPlacement)
        // Extras are applied only when the built string is neither null nor empty.
        val extra = ExtraParamsBuilder().withFlag(isCache).withExtras(extras).build()
        if (!TextUtils.isEmpty(extra)) {
            loader.setExtra(extra)
        }
        loader.setVideoAdListener(object : VideoLoader.VideoAdListener {
            override fun onVideoAdLoaded(banner: AdView<*>?, info: Map<String, String>?) {
                val ecpmStr = info?.get(StringFog.decrypt(""))
                // A missing or unparsable price leaves 0.0. For example, "2.5" reports an update
                // of 2.5, while "x" throws, is logged and reports a failed update.
                var ecpm = 0.0
                if (ecpmStr != null) {
                    try {
                        ecpm = ecpmStr.toDouble()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
                // Only a price above zero is sent as an update, and it is sent before the load
                // result.
                if (ecpm > 0) {
                    onEcpmUpdated(ecpm)
                } else {
                    onEcpmUpdateFailed()
                }
                // A loaded callback that carries no view is reported as a failed load.
                if (banner != null) {
                    onLoadSucceed(CmsVideoMaterial(banner, loader))
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

            override fun onVideoAdError(adError: AdError?) {
                // A load error also fails the ecpm update. A null error becomes an empty failure
                // message.
                onEcpmUpdateFailed()
                if (adError != null) {
                    onLoadFailed(adError.errorMessage)
                } else {
                    onLoadFailed("")
                }
            }

            // Clicks are not handled by this load listener.
            override fun onVideoClicked() {
            }
        })
        loader.loadAd()
    }

    override fun onTimeOut() {

    }

    override fun getMaxTimeOutTime(): Long = 0

    override fun getSspId(): Int = 66
}
