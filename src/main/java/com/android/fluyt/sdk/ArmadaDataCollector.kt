/*
 * Adapts Armada's data-collector interface to Fluyt. Ordinary and GDPR records go through
 * FluytDataCollector, so they reach the assist and, once an HourlyDP is set, the hourly counts.
 * Internal records skip that collector.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector

class ArmadaDataCollector(private val assist: IFluytAssist, private val collector: FluytDataCollector) : IArmadaDataCollector {

    override fun recordData(event: String, data: Map<String, Any?>) {
        collector.record(event, data)
    }

    override fun recordData(event: String, value: Int) {
        // Wraps the single int as a one-entry map under a fixed key, so it takes the same path as
        // map records.
        val extras = HashMap<String, Any?>()
        extras[StringFog.decrypt("")] = value
        collector.record(event, extras)
    }

    // Armada's own records go to the assist without Fluyt's data-point collector
    override fun recordInternalData(event: String, data: Map<String, Any?>) {
        assist.recordData(event, data)
    }

    override fun recordGdprData(event: String, data: Map<String, Any?>) {
        collector.record(event, data)
    }
}
