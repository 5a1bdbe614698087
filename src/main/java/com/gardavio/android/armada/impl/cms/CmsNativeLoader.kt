/*
 * Requests a native ad from the CMS ad SDK for the placement and wraps it as an embedded material,
 * reporting the bid price along the way. The short requestMaterial delegates with cached set to
 * false and empty extras. The full one ensures the SDK is initialized, builds a loader, attaches
 * an encoded extra parameter when there is one, registers a listener and starts the load. Every
 * callback reports the eCPM outcome before the load outcome, and the count argument is ignored.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NativeLoader
import com.android.cms.ads.model.NativeAd
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EmbeddedLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl

class CmsNativeLoader
constructor(id: Int, placement: String) : LoadImpl(id, placement) {

    override fun getLoaderType(): IMaterialLoaderType = EmbeddedLoaderType.cms

    override fun requestMaterial(context: Context, count: Int) {
        // Because of this delegation, the extra parameter still carries the flag, set to false,
        // even when there are no extras.
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(
        context: Context,
        count: Int,
        cached: Boolean,
        extras: Map<String, String>?
    ) {
        // Initialization runs before the factory creates a loader.
        AdSdkBootstrap.ensureInitialized()
        val loader = AdLoaderFactory.createNativeLoader()
        loader.setAdUnit(mPlacement)
        val extraParam = ExtraParamsBuilder()
            .withFlag(cached)
            .withExtras(extras)
            .build()

        // build returns null on a JSON error, and in that case no extra is set.
        if (!TextUtils.isEmpty(extraParam)) {
            loader.setExtra(extraParam)
        }

        loader.setNativeAdListener(object : NativeLoader.NativeAdListener {
            override fun onNativeAdLoaded(ad: NativeAd?, extras: MutableMap<String, String>?) {
                // The eCPM text is read from the callback's extras under the key StringFog.decrypt
                // supplies. A missing value gives 0.0, and an unparsable one prints its stack
                // trace and also gives 0.0.
                val ecpm: Double = try {
                    val ecpmText = extras?.get(StringFog.decrypt(""))
                    if (ecpmText != null) java.lang.Double.parseDouble(ecpmText) else 0.0
                } catch (exception: NumberFormatException) {
                    exception.printStackTrace()
                    0.0
                }

                // Only a positive price counts as an update. For example, 1.25 is passed to
                // onEcpmUpdated, while 0.0 or a negative value leads to onEcpmUpdateFailed.
                if (ecpm > 0) {
                    notifyEcpmUpdated(this@CmsNativeLoader, ecpm)
                } else {
                    notifyEcpmFailed(this@CmsNativeLoader)
                }

                // The price is reported even when ad is null; a null ad then ends as a load
                // failure with a message.
                if (ad == null) {
                    reportFailure(this@CmsNativeLoader, StringFog.decrypt(""))
                } else {
                    val material = CmsNativeMaterial(ad)
                    reportSuccess(this@CmsNativeLoader, material)
                }
            }

            override fun onNativeAdError(adError: AdError?) {
                // An error always fails the eCPM update first and then the load, using an empty
                // message when adError is null.
                notifyEcpmFailed(this@CmsNativeLoader)
                if (adError != null) {
                    reportFailure(this@CmsNativeLoader, adError.errorMessage)
                } else {
                    reportFailure(this@CmsNativeLoader, "")
                }
            }

        })
        loader.loadAd()
    }

    // 66 is this loader's SSP id; timeouts are declined in the same way as in the AppLovin
    // loaders.
    override fun getSspId(): Int = 66

    override fun getMaxTimeOutTime(): Long {
        return 0
    }

    override fun onTimeOut() {
    }

    override fun supportTimeOut(): Boolean {
        return false
    }

    // Returns true, matching the eCPM callbacks this loader issues on every load result.
    override fun supportEcpmUpdate(): Boolean {
        return true
    }

    companion object {
        private fun notifyEcpmFailed(loader: CmsNativeLoader) {
            loader.onEcpmUpdateFailed()
        }

        private fun reportSuccess(
            loader: CmsNativeLoader,
            material: MaterialImpl
        ) {
            loader.onLoadSucceed(material)
        }

        private fun reportFailure(
            loader: CmsNativeLoader,
            message: String
        ) {
            loader.onLoadFailed(message)
        }

        private fun notifyEcpmUpdated(loader: CmsNativeLoader, ecpm: Double) {
            loader.onEcpmUpdated(ecpm)
        }


    }
}
