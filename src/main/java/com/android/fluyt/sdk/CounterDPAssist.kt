/*
 * Lets the counter_dp module record data points through FluytDataCollector, so they also count
 * toward the hourly totals.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.counter_dp.ICounterDPAssist

class CounterDPAssist(assist: IFluytAssist, private val collector: FluytDataCollector) : ICounterDPAssist {

    override fun record(event: String, extras: Map<String, Any?>) {
        collector.record(event, extras)
    }
}
