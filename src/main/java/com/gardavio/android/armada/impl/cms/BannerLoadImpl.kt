/*
 * Requests one banner from the cms ad SDK for this placement and reports the price and the outcome
 * to the LoadImpl base. requestMaterial initializes the SDK, creates a BannerLoader, sets optional
 * extras and registers a listener, then calls loadAd. On load, the listener first reports the
 * parsed ecpm through onEcpmUpdated or onEcpmUpdateFailed. It then wraps the returned view, the
 * same loader and the parsed expiry in a BannerMaterial, which takes over the listener for clicks.
 * The count argument is not used, so each call issues exactly one load.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StripLoaderType

class BannerLoadImpl(
    loadId: Int,
    placement: String
) : LoadImpl(loadId, placement) {

    /**
     * Returns loaderSource, so both always give the same banner strip type.
     */
    override fun getLoaderType(): IMaterialLoaderType = loaderSource

    val loaderSource: StripLoaderType
        get() {
            return StripLoaderType.cms_bn
        }

    /**
     * Timeouts are off for this loader, which is why onTimeOut is empty and getMaxTimeOutTime
     * returns 0.
     */
    override fun supportTimeOut(): Boolean = false

    override fun supportEcpmUpdate(): Boolean = true

    /**
     * This overload is a plain request: it is not a cache request and passes an empty extras map.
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
        // Called before the factory creates a loader, so every request starts after SDK setup.
        AdSdkBootstrap.ensureInitialized()
        val loader = AdLoaderFactory.createBannerLoader()
        loader.setAdUnit(mPlacement)
        // TextUtils.isEmpty covers both null and "", so the loader's extra is set only when the
        // builder produced real content.
        val extra = ExtraParamsBuilder().withFlag(isCache).withExtras(extras).build()
        if (!TextUtils.isEmpty(extra)) {
            loader.setExtra(extra)
        }
        loader.setBannerListener(object : BannerLoader.BannerAdListener {
            override fun onBannerLoaded(banner: AdView<*>?, info: Map<String, String>?) {
                // ecpm stays 0.0 when the value is absent or unparsable. For example, "abc"
                // throws, the exception is logged, and the request falls through to
                // onEcpmUpdateFailed.
                var ecpm = 0.0
                val ecpmStr = info?.get(StringFog.decrypt(""))
                if (ecpmStr != null) {
                    try {
                        ecpm = ecpmStr.toDouble()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
                // Expiry in seconds; 0 falls back to the material's default expiry.
                val expireStr = info?.get(StringFog.decrypt(""))
                // For example, "300" gives 300 seconds, while null, "" or "5m" give 0, which
                // BannerMaterial turns into its 15-minute default.
                val expireSeconds: Int = if (TextUtils.isEmpty(expireStr)) {
                    0
                } else {
                    try {
                        Integer.valueOf(expireStr)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        0
                    }
                }
                // Only a strictly positive price counts as an update. The price is reported before
                // the load result, so it is sent even when banner is null.
                if (ecpm > 0) {
                    onEcpmUpdated(ecpm)
                } else {
                    onEcpmUpdateFailed()
                }
                // A loaded callback that carries no view is reported as a load failure, not a
                // success.
                if (banner != null) {
                    onLoadSucceed(BannerMaterial(banner, loader, expireSeconds))
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

            // A load error also fails the ecpm update. A null error is reported with an empty
            // message.
            override fun onBannerLoadError(adError: AdError?) {
                onEcpmUpdateFailed()
                if (adError != null) {
                    onLoadFailed(adError.errorMessage)
                } else {
                    onLoadFailed("")
                }
            }

            // Clicks are ignored here because BannerMaterial installs its own listener once a
            // banner exists.
            override fun onBannerClicked() {
            }

        })
        loader.loadAd()
    }

    override fun onTimeOut() {
    }

    override fun getMaxTimeOutTime(): Long = 0

    /**
     * This is the same SSP id that every loader in this package returns.
     */
    override fun getSspId(): Int = 66
}
