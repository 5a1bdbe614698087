/*
 * Vungle rewarded loader: when VungleLoader decides the placement can be offered, loadMaterial
 * reports success with a VungleIncentiveMaterial for the same placement.
 */
package com.gardavio.android.armada.impl.vungle

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IncentiveLoaderType

internal class IncentiveLoader(id: Int, placement: String) : VungleLoader(id, placement ) {
    override fun loadMaterial() {
        onLoadSucceed(VungleIncentiveMaterial(
            this,
            mPlacement
        )
        )
    }

    override fun getLoaderType(): IMaterialLoaderType {
        return IncentiveLoaderType.vg
    }
}
