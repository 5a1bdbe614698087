/*
 * Initializes the MobAds SDK with the options that CmsPlatform read from config. It does nothing
 * when the SDK is already initialized or no context is available, so it can be called repeatedly.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import com.android.cms.ads.MobAds
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.CmsPlatform

internal object AdSdkBootstrap {
    fun ensureInitialized(context: Context? = ArmadaInitializer.hostContext) {
        if (!MobAds.isInitialized() && context != null) {
            MobAds.init(context, CmsPlatform.options)
        }
    }
}
