/*
 * Starts the AppLovin SDK by obtaining its instance for the given context, which defaults to the
 * host context.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.impl.ArmadaInitializer

internal object AdSdkBootstrap {
    fun prepare(context: Context? = ArmadaInitializer.hostContext) {
        AppLovinSdk.getInstance(context)
    }
}
