/*
 * Discards trigger page views; recordTriggerPV has no effect.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector

class EmptyRDataCollector : IRDataCollector {

    override fun recordTriggerPV(id: Int, map: Map<String, Any>, position: Int) {
    }
}
