/*
 * Passes every IFluytAssist call to the wrapped assist by delegation, except recordData, which
 * also counts the event once an HourlyDP is set.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

class FluytAssistWrapper(private val assist: IFluytAssist) : IFluytAssist by assist {

    /**
     * Null until setHourDP is called, so events recorded before then are not counted.
     */
    private var mHourDP: HourlyDP? = null

    fun setHourDP(dp: HourlyDP) {
        mHourDP = dp
    }

    override fun recordData(event: String, extras: Map<String, Any?>) {
        assist.recordData(event, extras)
        mHourDP?.count(assist, event)
    }
}
