/*
 * Lets the r_dp module record its data points through FluytDataCollector, so they also reach the
 * hourly counts.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.r_dp.IRDPAssist

class RDPAssist(assist: IFluytAssist, private val collector: FluytDataCollector) : IRDPAssist {

    override fun record(event: String, extras: MutableMap<String, Any>) {
        collector.record(event, extras)
    }
}
