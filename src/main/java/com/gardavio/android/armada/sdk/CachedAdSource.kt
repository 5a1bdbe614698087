/*
 * Loads ad materials for one slot through the shared base and returns them as one list type,
 * keeping embedded materials and wrapping strip materials. When configuration arrives, a preload
 * flag is chosen and pushed to each loader that accepts it.
 */
package com.gardavio.android.armada.sdk

import android.content.Context

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.core.StripMaterialWrapper
import com.gardavio.android.armada.http.AdSpaceConfig
import com.gardavio.android.armada.loader.PreloadAwareLoader
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.PreloadPolicy

internal open class CachedAdSource(ad: AdSlot) : AdSourceBase(ad) {

    /**
     * Default batch size for loadAds, taken from the slot's adn value.
     */
    fun getLoadLimit(): Int {
        return slot.adn
    }

    // Hands the resolved preload flag to every loader that supports it.
    override fun onConfigLoaded(cfg: AdSpaceConfig?) {
        // The manager's override takes precedence over the config. A null config or a missing
        // preloadImage gives false.
        val preload = when {
            manager.isPreloadOverridden() -> PreloadPolicy.shouldPreload(slot.getSlotId())
            else -> cfg?.preloadImage ?: false
        }

        loaders.forEach {
            when (it) {
                is PreloadAwareLoader -> it.setPreload(preload)
            }
        }
    }

    @JvmOverloads
    fun loadAds(context: Context, limit: Int = getLoadLimit()): List<EmbeddedMaterial> {
        if (ArmadaManager.sDebugMode) AppLog.info(slot, StringFog.decrypt("") + limit + StringFog.decrypt(""))

        val list = mutableListOf<EmbeddedMaterial>()
        // Material kinds other than the two below are dropped, so the list can be shorter than
        // limit.
        super.buildCoreGroups(context, limit).forEach {
            when (it) {
                is EmbeddedMaterial -> list.add(it)
                is StripMaterial -> list.add(StripMaterialWrapper(it))
            }
        }

        return list
    }
}
