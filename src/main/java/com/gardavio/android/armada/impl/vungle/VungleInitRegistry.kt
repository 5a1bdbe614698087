/*
 * Collects Vungle loaders that requested while the SDK was still initializing. As the init
 * callback, it asks each of them to reloadAd on success or failAd on error, then empties the list.
 * A loader registered twice is called twice.
 */
package com.gardavio.android.armada.impl.vungle

import com.vungle.warren.error.VungleException
import java.util.concurrent.CopyOnWriteArrayList

internal class VungleInitRegistry private constructor() : com.vungle.warren.InitCallback {
    private val pendingLoaders = CopyOnWriteArrayList<VungleLoader>()

    fun register(loader: VungleLoader) {
        pendingLoaders.add(loader)
    }

    override fun onSuccess() {
        for (loader in pendingLoaders) loader.reloadAd()
        pendingLoaders.clear()
    }

    override fun onError(exception: VungleException?) {
        for (loader in pendingLoaders) loader.failAd()
        pendingLoaders.clear()
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
        // Do nothing
    }

    companion object {
        val instance by lazy { VungleInitRegistry() }
    }
}
