/*
 * Forwards a reward, its amount and currency, and dismissal to an optional listener. The proxy
 * itself is a non-null IIncentiveMaterialListener.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.IIncentiveMaterialListener

class OnMaterialIncentiveListenerProxy(private val listener: IIncentiveMaterialListener?) : IIncentiveMaterialListener {
    override fun onRewarded(amount: Float, currency: String) {
        listener?.onRewarded(amount, currency)
    }

    override fun onDismiss() {
        listener?.onDismiss()
    }
}
