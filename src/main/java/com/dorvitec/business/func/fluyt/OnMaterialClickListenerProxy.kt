/*
 * Wraps a possibly null click listener. A click with no listener does nothing.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.OnMaterialClickListener

class OnMaterialClickListenerProxy(private val listener: OnMaterialClickListener?) : OnMaterialClickListener {
    override fun onMaterialClick() {
        listener?.onMaterialClick()
    }
}
