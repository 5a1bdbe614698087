/*
 * Requests one cms notification ad for this placement and reports the outcome to LoadImpl. It uses
 * the same initialize, configure, listen, load order as the other loaders in this package. It
 * reports no ecpm. On success it wraps the loader in NotificationMaterial, which later calls show
 * and takes over exposure and click events.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType

class NotificationLoadImpl(
    loadId: Int, placement: String
) : LoadImpl(loadId, placement) {

    override fun getLoaderType(): IMaterialLoaderType =
        NotificationMaterialLoaderType.cms_notification

    /**
     * Timeouts are off, which is why onTimeOut is empty and getMaxTimeOutTime returns 0.
     */
    override fun supportTimeOut(): Boolean = false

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
        val loader = AdLoaderFactory.createNotificationLoader()
        loader.setAdUnit(mPlacement)
        // The extra string is set only when the builder produced a non-empty result.
        val extra = ExtraParamsBuilder().withFlag(isCache).withExtras(extras).build()
        if (!TextUtils.isEmpty(extra)) {
            loader.setExtra(extra)
        }
        loader.setNotificationListener(
            object : NotificationLoader.NotificationListener {
                override fun onLoadSuccess() {
                    onLoadSucceed(NotificationMaterial(loader))
                }

                // Both the error code and the message are passed on. A null error falls back to
                // the message-only overload with an empty string.
                override fun onLoadError(adError: AdError?) {
                    if (adError != null) {
                        onLoadFailed(adError.errorCode, adError.errorMessage)
                    } else {
                        onLoadFailed("")
                    }
                }

                // Exposure and click events are ignored until NotificationMaterial replaces this
                // listener.
                override fun onNotificationExposure() {
                }

                override fun onNotificationClicked() {
                }
            })
        loader.loadAd()
    }

    override fun onTimeOut() {
    }

    override fun getMaxTimeOutTime(): Long = 0

    override fun getSspId(): Int = 66
}
