/*
 * Calls Vungle.init at most once while the SDK is not yet initialized. It uses the app id that
 * VunglePlatform read from config and passes the shared init registry as the callback.
 */
package com.gardavio.android.armada.impl.vungle

import android.content.Context
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.VunglePlatform
import com.vungle.warren.Vungle

internal object AdSdkBootstrap {
    /**
     * Set before Vungle.init is called and never cleared in this object, so start calls init at
     * most once.
     */
    private var starting = false

    @Synchronized
    fun start(context: Context? = ArmadaInitializer.hostContext) {
        if (!starting && !Vungle.isInitialized() && context != null) {
            starting = true
            Vungle.init(VunglePlatform.appId, context, VungleInitRegistry.instance)
        }
    }
}
