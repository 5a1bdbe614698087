/*
 * Popup loader for Vungle. loadMaterial reports success at once with a material that holds the
 * placement and this loader, so the material can reach back to the loader.
 */
package com.gardavio.android.armada.impl.vungle

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.PopupLoaderType

internal class InterstitialLoader(
    id: Int,
    placement: String
) : VungleLoader(id, placement) {
    override fun loadMaterial() {
        onLoadSucceed(VungleInterstitialMaterial(
            mPlacement,
            this
        )
        )
    }

    override fun getLoaderType(): IMaterialLoaderType {
        return PopupLoaderType.vg
    }
}
