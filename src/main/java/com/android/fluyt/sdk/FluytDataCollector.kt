/*
 * Sends each SDK data point to the assist, then to the hourly counter when one has been set.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

class FluytDataCollector(private val assist: IFluytAssist) {

    private var mHourDP: HourlyDP? = null

    fun setHourDP(dp: HourlyDP) {
        mHourDP = dp
    }

    /**
     * With no HourlyDP set, the event is only recorded.
     */
    fun record(event: String, extras: Map<String, Any?>) {
        assist.recordData(event, extras)
        mHourDP?.count(assist, event)
    }
}
