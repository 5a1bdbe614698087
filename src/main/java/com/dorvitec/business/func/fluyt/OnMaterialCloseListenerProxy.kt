/*
 * Wraps a possibly null close listener. A close with no listener does nothing.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.OnMaterialCloseListener

class OnMaterialCloseListenerProxy(private val listener: OnMaterialCloseListener?) : OnMaterialCloseListener {
    override fun onMaterialClose() {
        listener?.onMaterialClose()
    }
}
