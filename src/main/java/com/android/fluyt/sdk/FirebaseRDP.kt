/*
 * An RDataObserver that RDataCollector calls after it has recorded each trigger page view.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.beauty.shooting.girl.StringFog
import com.r_dp.RDPConst

// hands R data points to the assist's Firebase channel, the event named after its ad space
class FirebaseRDP(private val assist: IFluytAssist) : RDataCollector.RDataObserver {

    override fun onRData(event: String, extras: Map<String, Any>) {
        // The name joins the event, a fixed separator and the ad space from extras; if extras has
        // no ad space, Kotlin appends the text null.
        assist.recordFirebase(event + StringFog.decrypt("") + extras[RDPConst.R_DP_ADSPACE], extras)
    }
}
