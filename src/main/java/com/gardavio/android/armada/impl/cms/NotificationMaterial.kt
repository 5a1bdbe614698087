/*
 * Adapts a loaded cms notification loader to NotificationMaterialImpl. showAsNotification calls
 * the loader's show. The listener set at construction forwards exposure events to onSSPShown and
 * clicks to onClick.
 */
package com.gardavio.android.armada.impl.cms

import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.NotificationMaterialImpl

internal class NotificationMaterial(
    private val loader: NotificationLoader
) : NotificationMaterialImpl() {

    init {
        // Replaces the load listener so exposure and click events reach this material.
        loader.setNotificationListener(object : NotificationLoader.NotificationListener {
            override fun onLoadSuccess() {
            }

            override fun onLoadError(adError: AdError?) {
            }

            override fun onNotificationExposure() {
                onSSPShown()
            }

            override fun onNotificationClicked() {
                onClick()
            }
        })
    }

    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_NOTIFICATION

    /**
     * Display goes through the same loader that loaded the ad; no view is built here.
     */
    override fun showAsNotification() {
        loader.show()
    }

    override fun destroy() {

    }
}
